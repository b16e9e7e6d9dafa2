package com.solnevia.impl.plugins.pbp.tasking;

import com.solnevia.ConfigurationException;
import com.solnevia.StorageException;
import com.solnevia.impl.GraphProperties;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pbp.PlacementException;
import com.solnevia.impl.plugins.pbp.config.StoragePreference;
import com.solnevia.impl.plugins.pbp.persistent.PersistentPlacement;
import com.solnevia.impl.plugins.pbp.pipelining.DatabasePipelineRecord;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineHandle;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineMonitorReport;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineQueueingService;
import com.solnevia.impl.util.RetriableTask;
import com.objy.db.FetchCompletedWithErrors;
import com.objy.db.TransactionInProgressException;
import com.objy.db.app.Iterator;
import com.objy.db.app.Session;
import com.objy.db.internal.Query;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that provides a thread-based task executor for PBP tasking
 */
public class TaskExecutor
{
    private Logger logger = LoggerFactory.getLogger(TaskExecutor.class);
    private static final String SESSION_NAME = "_IG_Pbp_Tasking";
    /**
     * These defaults apply when the graph properties lack the matching Placement.Distributed key.
     */
    private static final int DEFAULT_SESSION_LOCK_WAIT = -1;
    private static final int DEFAULT_PBP_TASK_RETRIES = 5;
    private static final int DEFAULT_TASK_TIMEOUT = 600000;
    private static final int SHUTDOWN_TIMEOUT = 60;
    private static final int PBP_SESSION_MAX_PAGES = 5000;
    private static final int PBP_SESSION_MIN_PAGES = 50;

    private ExecutorService _executor = null;
    private Session _session = null;
    private int _sessionWait = DEFAULT_SESSION_LOCK_WAIT;
    private int _taskRetries = DEFAULT_PBP_TASK_RETRIES;
    private int _taskTimeout = DEFAULT_TASK_TIMEOUT;
    // The placement object
    private PersistentPlacement _placement = null;
    // Possible error encountered during attempt to load the placement manager
    private Exception _initError = null;
    // Configuration of queueing service instances - one per target
    private Map<Long, PipelineQueueingService> _services = null;

    /**
     * Constructs a new Task Executor
     * 
     * @param properties
     * @throws ConfigurationException
     */
    public TaskExecutor(final GraphProperties properties) throws ConfigurationException
    {
        // A single worker thread runs every task in submission order, and the placement session
        // lives on that thread. Daemon threads keep a missed shutdown from holding the JVM open.
        _executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
        _services = new HashMap<Long, PipelineQueueingService>();
        _sessionWait = properties.getIntegerProperty("Placement.Distributed.LockWait", 
                new Integer(_sessionWait).toString());
        _taskRetries = properties.getIntegerProperty("Placement.Distributed.TaskRetries", 
                new Integer(_taskRetries).toString());
        _taskTimeout = properties.getIntegerProperty("Placement.Distributed.TaskTimeout", 
                new Integer(_taskTimeout).toString());
        Future<?> task = _executor.submit(new Runnable() {
            @Override
            public void run() {
               initialize();
            }
        });
        
        try {
            // Blocks until the session exists on the worker thread, so a failure in initialize
            // surfaces here as ERROR_CREATING_PLACEMENT with the real cause.
            task.get();
        }
        catch (InterruptedException ie) {
            // We shouldn't be using interrupt
            _executor.shutdownNow();
            throw StorageException.ERROR_CREATING_PLACEMENT(null);
        } catch (ExecutionException ee) {
            // The cause of the execution exception (i.e. it's true cause) will indicate the issue directly
            _executor.shutdownNow();
            throw StorageException.ERROR_CREATING_PLACEMENT(ee.getCause());
        }
        
        // Load the existing placement configuration
        _executor.submit(new Runnable() {
            @Override
            public void run() {
                // This load is not awaited. With one worker thread, any task submitted later still
                // runs after it. A failure is stored in _initError instead of being thrown from
                // the constructor.
                loadPlacement();
            }
        });
    }
    
    /**
     * Method used to shutdown the task executor
     */
    public void shutdown()
    {
        // Stays false when the executor was already shut down, so a repeated call still logs the
        // warning below.
        boolean terminated = false;
        if (!_executor.isShutdown()) {
            try {
                logger.debug("Shutting down PBP Task Executor");
                // Queued before shutdown so the session is terminated on the worker thread, after
                // every task already queued. shutdown() still lets queued tasks run.
                _executor.submit(new Runnable() {
                    @Override
                    public void run() {
                       terminate();
                    }
                });
                _executor.shutdown();
                // Waits at most 60 seconds for the queued tasks and the terminate step.
                terminated = _executor.awaitTermination(SHUTDOWN_TIMEOUT, TimeUnit.SECONDS);
            }
            catch (InterruptedException ie) {
                logger.warn("PBP Task Executor shut down timed out");
                try {
                    // shutdownNow interrupts the worker thread and drops any tasks not yet
                    // started.
                    _executor.shutdownNow();
                }
                catch (Exception e) {
                    logger.warn("PBP Task Executor cannot shut down");
                }
            }
            catch (RejectedExecutionException re) {
                logger.warn("PBP Task Executor rejected shut down");
            }
        }
        
        if (!terminated) {
            logger.warn("PBP Shut down timed out and did not complete");
        }

    }
    
    /**
     * Terminates the session 
     */
    private void terminate()
    {
        try {
            // Runs on the worker thread that owns the session. If a transaction is still open, the
            // session is left as is and only a warning is logged.
            _session.terminate();
        }
        catch (TransactionInProgressException te) {
            logger.warn("Transaction in process while trying to terminate session");
        }
    }
    
    /**
     * Initializes the objects associated with the PBP tasking processor
     */
    public void initialize()
    {
        // Created on the worker thread with between 50 and 5000 pages.
        _session = new Session(PBP_SESSION_MIN_PAGES, PBP_SESSION_MAX_PAGES, SESSION_NAME);
        _session.setIteratorSkipInternal(false);
        _session.setAllowUnregisterableTypes(true);
        // Lock wait comes from Placement.Distributed.LockWait.
        _session.setWaitOption(_sessionWait);
        _session.setOpenMode(2);
        
        logger.debug("PBP Task Executor started...");
    }
    
    /**
     * Provides access to the PBP tasking session
     * 
     * @return
     */
    public Session getPlacementSession()
    {
        return _session;
    }
    
    /**
     * Provides access to the session lock wait values through the tasks
     * 
     * @return
     */
    protected int getSessionLockWait() 
    {
        return _sessionWait;
    }

    /**
     * Requests a list of database pipeline records for the caller
     * 
     * @return collection of in-memory database pipeline records
     */
    public Collection<DatabasePipelineRecord> getDatabasePipelineRecords()
    {
        // Once shutdown has begun, each request method either returns null or does nothing, so
        // callers must handle a null result.
        if (!_executor.isShutdown()) {
            return processPBPTask(new GetDatabasePipelineRecords(), null);
        }
        return null;
    }
    
    /**
     * Sets up a database pipeline for a given target
     * 
     * @param targetName - the target to be handled by a pipeline
     * @param targetId - an id mapping to the target name
     * @return the database pipeline record for the target
     */
    public DatabasePipelineRecord initializePipelineForTarget(final String targetName, final long targetId)
    {
        if (!_executor.isShutdown()) {
            return processPBPTask(new GetPipelineForTargetTask(targetName, targetId), null);
        }
        return null;
    }

    /**
     * Method used to initialize all pipelines for each StorageTarget within the target group
     * 
     * @param groupName
     */
    public void initializePipelinesForTargetGroup(final String groupName)
    {
        if (!_executor.isShutdown()) {
            processPBPTask(new GetPipelineForTargetGroup(groupName), null);
        }
    }

    /**
     * Method used to refresh initialized pipeline storage for a target group
     * 
     * @param groupName - the target group name of the pipeline
     */
    public void refreshPipelineStorageForTargetGroup(final String groupName)
    {
        if (!_executor.isShutdown()) {
            processPBPTask(new RefreshPipeliningForTargetGroup(groupName), null);
        }
    }
    
    /**
     * Requests work for a target as part of the pipelining infrastructure
     * 
     * @param userSession
     * @param targetName
     * @param sps
     * @param handle
     * @param minCount
     * @param maxCount
     * @return
     */
    public PipelineHandle getPipelineWork(final Session userSession, final String targetName, 
            final StoragePreference sps, final PipelineHandle handle, final int minCount, final int maxCount)
    {
        if (!_executor.isShutdown()) {
            return processPBPTask(new GetPipelineWorkTask(targetName, sps, handle, minCount, maxCount), userSession);
        }
        return null;
    }
    
    /**
     * Used to communicate a completed piece of work for the pipelining service
     * 
     * @param userSession
     * @param targetName
     * @param handle
     */
    public void completedPipelineWork(final Session userSession, final String targetName,
            final PipelineHandle handle)
    {
        if (!_executor.isShutdown()) {
            processPBPTask(new CompletePipelineWorkTask(targetName, handle), userSession);
        }
    }
    
    /**
     * Used to communicate a monitoring request for the pipelining service
     * 
     * @param userSession
     */
    public PipelineMonitorReport monitorPipelines(final Session userSession, final String targetName,
            final int lowCount, final int highCount, final int queueTimeoutInSeconds, boolean enabled)
    {
        if (!_executor.isShutdown()) {
            return processPBPTask(new MonitorPipelinesTask(targetName, lowCount, highCount, queueTimeoutInSeconds, enabled), userSession);
        } 
        return null;
    }

    /**
     * Used to report profiling statistics to the central placement dictionary
     * 
     * @param userSession
     * @param targetName
     * @param recordStartTime
     * @param statName
     * @param category
     * @param category2
     */
    public void reportProfilingStatistics(final Session userSession, final String targetName, 
            final long recordStartTime, final String statName, final String category,
            final String category2)
    {
        if (!_executor.isShutdown()) {
            processPBPTask(new ProfileStatisticsTask(targetName, recordStartTime, statName, category, category2), userSession);
        }
    }
    
    /**
     * Thread factory used to create daemon threads for the processing
     *
     */
    class DaemonThreadFactory implements ThreadFactory
    {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            // A daemon thread does not keep the JVM alive if shutdown is never called.
            thread.setDaemon(true);
            return thread;
        }
    }
    
    /**
     * Common method used to process a PBP task
     * 
     * @param in_task
     * @return
     * @throws PlacementException
     */
    private <T> T processPBPTask(PBPTask<T> in_task, Session session) throws PlacementException
    {
        T result = null;
        
        // Set the environment
        in_task.setTaskEnvironment(this, session, Thread.currentThread().getId());
        
        // Wrap the task with the retrying decorator
        RetriableTask<T> decoratedTask = new RetriableTask<T>(in_task, _taskRetries);
        
        // Leave the session if requested
        if (session != null) {
            // The caller's session is left while the worker thread runs the task, then rejoined in
            // the finally block on every exit path. If the executor shuts down after the caller's
            // isShutdown check, submit throws RejectedExecutionException; that is not caught here,
            // but the session is still rejoined.
            session.leave();
        }
        
        try {
            // Attempt to process the task
            Future<T> work = _executor.submit(decoratedTask);
            // A timeout does not cancel the task, so it may still run on the worker thread after
            // the caller has received TASK_TIMEOUT.
            result = work.get(_taskTimeout, TimeUnit.MILLISECONDS);
        }
        catch (TimeoutException to) {
            // Timeout occurred when attempting to run the task
            logger.warn("PBP Task Timeout - timeout while processing {} task on thread {}", 
                    in_task.getClass().getSimpleName(), in_task.getRequestingThreadId());
            throw PlacementException.TASK_TIMEOUT(in_task.getClass().getSimpleName(), in_task.getRequestingThreadId());
        }
        catch (InterruptedException ie) {
            // Task processing has been interrupted - process error accordingly (hopefully never happens)
            logger.warn("PBP Task Interrupted - interrupted while processing {} task on thread {}", 
                    in_task.getClass().getSimpleName(), in_task.getRequestingThreadId());
            throw PlacementException.TASK_INTERRUPTED(in_task.getClass().getSimpleName(), in_task.getRequestingThreadId());
        }
        catch (ExecutionException ee) {
            // Unexpected exception encountered while executing the task - "unwrap" exception if it is composite
            if (ee.getCause() instanceof PlacementException) {
                // A PlacementException from the task is rethrown unchanged, so callers see its
                // original type and message.
                throw (PlacementException)ee.getCause();
            }
            else if (ee.getCause() instanceof FetchCompletedWithErrors) {
                // Fetch errors are expanded into readable detail before wrapping. This path
                // returns without the warning log below.
                String moreInfo = 
                        ObjectivityUtilities.formatFetchWithErrorsException((FetchCompletedWithErrors)ee.getCause());
                throw PlacementException.TASK_UNEXPECTED(in_task.getClass().getSimpleName(), in_task.getRequestingThreadId(),
                        new PlacementException(moreInfo, ee.getCause()));
            }
            
            // Log the event near catch location
            logger.warn("Unexpected PBP Task Exception - processing {} task on thread {}", 
                    in_task.getClass().getSimpleName(), in_task.getRequestingThreadId());
            throw PlacementException.TASK_UNEXPECTED(in_task.getClass().getSimpleName(), 
                            in_task.getRequestingThreadId(), ee.getCause());
        }
        finally {
            // Join the session if requested
            if (session != null) {
                session.join();
            }
        }
        
        return result;
    }
    
    /**
     * Helper method used to load the placement data through the executor
     */
    private void loadPlacement() 
    {
        Iterator placementIter = null;
        try {
            // Runs on the worker thread right after initialize. The wait option and open mode are
            // reapplied before the transaction begins.
            _session.setWaitOption(getSessionLockWait());
            _session.setOpenMode(2);
            logger.debug("PBP startup loading existing placement config");
            _session.begin();
            
            placementIter = (new Query(PersistentPlacement.class.getName()).execute());
            // An empty query result counts as a load failure and is recorded in _initError like
            // any other exception.
            if (!placementIter.hasNext()) {
                throw new Exception("Unable to locate placement management object.");
            }
            _placement = (PersistentPlacement)placementIter.next();
            // Closed before commit. The finally block closes it again only if an exception left it
            // open.
            placementIter.close();
            
            _session.commit();
        }
        catch (Exception e) {
            logger.error("PBP failed to load existing placement config : {}", e.getMessage());
            _placement = null;
            _initError = e;
        }
        finally {
            if (placementIter != null && placementIter.isOpen()) {
                placementIter.close();
            }
            // Aborts only when the transaction is still open, that is, when an exception prevented
            // the commit.
            if (_session.isOpen()) {
                _session.abort();
            }
        }
    }
    
    /**
     * Provides access to the current placement manager, if previously created successfully.
     * 
     * @return - PersistentPlacement
     */
    protected PersistentPlacement getPlacement()
    {
        // When called from a task on the worker thread, loadPlacement has already run. A null
        // placement then means loading failed, and the stored cause is reported.
        if (_placement == null) {
            throw StorageException.ERROR_CREATING_PLACEMENT(_initError);
        }
        return _placement;
    }
    
    protected PipelineQueueingService getQueueService(final long targetId)
    {
        // Creates one queueing service per target id on first request and returns the same
        // instance afterwards. The map has no synchronization of its own.
        PipelineQueueingService queueService = _services.get(targetId);
        if (queueService == null) {
            queueService = new PipelineQueueingService(targetId);
            _services.put(targetId, queueService);
        }
        return queueService;
    }
}
