/*
 * Runs every placement task on one daemon thread that owns a single database session. The
 * constructor reads the lock wait, retry count and task timeout, blocks until the session exists,
 * then queues the placement load without waiting. Each public request builds a task and passes it
 * to processPWPTask. That method detaches the caller's session, submits the task wrapped for
 * retries, waits up to the task timeout and rejoins the session. The executor has a single thread
 * and a FIFO queue, so tasks run one at a time in submission order and share the session and
 * placement. Once shut down, requests return null or do nothing.
 */
package com.solnevia.impl.plugins.pwp.tasking;

import com.solnevia.ConfigurationException;
import com.solnevia.StorageException;
import com.solnevia.impl.GraphProperties;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pwp.PlacementException;
import com.solnevia.impl.plugins.pwp.config.StoragePreference;
import com.solnevia.impl.plugins.pwp.persistent.PersistentPlacement;
import com.solnevia.impl.plugins.pwp.pipelining.DatabasePipelineRecord;
import com.solnevia.impl.plugins.pwp.pipelining.PipelineHandle;
import com.solnevia.impl.plugins.pwp.pipelining.PipelineMonitorReport;
import com.solnevia.impl.util.RetriableTask;
import com.objy.db.FetchCompletedWithErrors;
import com.objy.db.TransactionInProgressException;
import com.objy.db.app.Iterator;
import com.objy.db.app.Session;
import com.objy.db.internal.Query;

import java.util.Collection;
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
 * TaskExecutor contains the placement processing framework daemon thread that processes PWPTasks.
 * Tasks are queued and processed asynchronously.
 *
 * Each request retains the Session that submitted the request, and sets it back into state after
 * processing the task.  Therefore it's important that each task completely finishes before its
 * thread exits.  The daemon thread remains swapped in with the task session during the processing
 * of all tasks.
 *
 */
public class TaskExecutor
{
	private Logger logger = LoggerFactory.getLogger(TaskExecutor.class);

	private static final String SESSION_NAME = "_IG_Pwp_Tasking";

	private static final int DEFAULT_SESSION_LOCK_WAIT = -1;
	private static final int DEFAULT_PWP_TASK_RETRIES = 5;
	/**
	 * Bounds how long a caller waits for one task, retries included.
	 */
	private static final int DEFAULT_TASK_TIMEOUT = 600000; // milliseconds
	private static final int SHUTDOWN_TIMEOUT = 60; // seconds
	private static final int PWP_SESSION_MAX_PAGES = 5000;
	private static final int PWP_SESSION_MIN_PAGES = 50;

	private ExecutorService _executor = null;
	private Session _session = null;
	private int _sessionWait = DEFAULT_SESSION_LOCK_WAIT;
	private int _taskRetries = DEFAULT_PWP_TASK_RETRIES;
	private int _taskTimeout = DEFAULT_TASK_TIMEOUT;

	private PersistentPlacement _placement = null;
	/**
	 * Keeps the loadPlacement failure so getPlacement can report its cause each time it is called.
	 */
	private Exception _initError = null;

	public TaskExecutor(GraphProperties props) throws ConfigurationException
	 {
	    // A single thread means the session is only ever used from this worker.
	    _executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory());

	    // Defaults are passed as strings, so an unset lock wait reads as -1, the retries as 5 and
	    // the timeout as 600000.
	    _sessionWait = props.getIntegerProperty("Placement.Distributed.LockWait", new Integer(_sessionWait).toString());
	    _taskRetries = props.getIntegerProperty("Placement.Distributed.TaskRetries", new Integer(_taskRetries).toString());
	    _taskTimeout = props.getIntegerProperty("Placement.Distributed.TaskTimeout", new Integer(_taskTimeout).toString());

	    // On the first submission must wait to ensure the service is started.
	    Future<?> future = _executor.submit(new Runnable()
	    {
			public void run()
			{
				initialize();
			}
	    });
		try {
			// Blocks until initialize has run. An ExecutionException carries initialize's failure
			// as its cause, and the executor is stopped before the error is rethrown.
			future.get();
		} catch (InterruptedException e) {
			_executor.shutdownNow();
			throw StorageException.ERROR_CREATING_PLACEMENT(null);
		} catch (ExecutionException e) {
			_executor.shutdownNow();
			throw StorageException.ERROR_CREATING_PLACEMENT(e.getCause());
		}

		// Processed by the PWP daemon asynchronously, after the constructor has returned.
		_executor.submit(new Runnable()
		{
			public void run()
			{
				loadPlacement();
			}
		});
	}

	/**
	 * terminate is queued behind any pending tasks; shutdown then refuses new work and waits up to
	 * 60 seconds. If the executor was already shut down, completed stays false and the warning is
	 * logged.
	 */
	public void shutdown()
	{
		boolean completed = false;
		if (!_executor.isShutdown()) {
			try {
				logger.debug("Shutting down PWP Task Executor");
				_executor.submit(new Runnable()
				{
					public void run()
					{
						terminate();
					}
				});
				_executor.shutdown();
				completed = _executor.awaitTermination(SHUTDOWN_TIMEOUT, TimeUnit.SECONDS);

			} catch (InterruptedException e) {
				logger.warn("PWP Task Executor shut down timed out");
				try {
					_executor.shutdownNow();

				} catch (Exception e1) {
					logger.warn("PWP Task Executor cannot shut down");
				}

			} catch (RejectedExecutionException e) {
				logger.warn("PWP Task Executor rejected shut down");
			}
		}
		if (!completed) {
			logger.warn("PWP Shut down timed out and did not complete");
		}
	}

    /**
     * Runs on the worker thread. A transaction still in progress is logged and not rethrown, so
     * shutdown continues.
     */
    private void terminate()
	{
		try {
			_session.terminate();

		} catch (TransactionInProgressException e) {
			logger.warn("Transaction in process while trying to terminate session");
		}
	}

	/**
	 * Runs on the worker thread, so the session is created on the thread that later uses it.
	 */
	public void initialize()
    {
		_session = new Session(PWP_SESSION_MIN_PAGES, PWP_SESSION_MAX_PAGES, SESSION_NAME);
		_session.setIteratorSkipInternal(false);
		_session.setAllowUnregisterableTypes(true);
		_session.setWaitOption(_sessionWait);
		_session.setOpenMode(2);
        logger.debug("PWP Task Executor started...");
    }

	public Session getPlacementSession()
	{
		return _session;
	}

	protected int getSessionLockWait()
	{
		return _sessionWait;
	}

	/**
	 * This method and initializePipelineForTarget pass a null session, so processPWPTask neither
	 * leaves nor rejoins a caller session for them.
	 */
	public Collection<DatabasePipelineRecord> getDatabasePipelineRecords()
    {
		Collection<DatabasePipelineRecord> pipeline = null;
		if (!_executor.isShutdown()) {
			pipeline = processPWPTask(new GetDatabasePipelineRecords(), null);
		}
		return pipeline;
    }

	public DatabasePipelineRecord initializePipelineForTarget(String name, long targetOid)
	{
		DatabasePipelineRecord dbPipeline = null;
		if (!_executor.isShutdown()) {
			GetPipelineForTargetTask task = new GetPipelineForTargetTask(name, targetOid);
			dbPipeline = processPWPTask(task, null);
		}
		return dbPipeline;
	}

	public PipelineHandle getPipelineContainer(Session session, long pipelineOid) {
		PipelineHandle pipeline = null;
		if (!_executor.isShutdown()) {
			pipeline = processPWPTask(new GetPipelineInputTask(pipelineOid), session);
		}
		return pipeline;
	}

	public PipelineHandle getPipelineWork(Session session, String groupName, StoragePreference pref, long partProc)
    {
		PipelineHandle pipeline = null;
		if (!_executor.isShutdown()) {
			GetPipelineWorkTask task = new GetPipelineWorkTask(groupName, pref, partProc);
			pipeline = processPWPTask(task, session);
		}
		return pipeline;
    }

	public PipelineHandle replaceFullPipelineContainer(Session session, PipelineHandle pipeline)
	{
		PipelineHandle container = null;
		if (!_executor.isShutdown()) {
			container = processPWPTask(new ReplacePipelineFullTask(pipeline), session);
		}
		return container;
	}

	public void completedPipelineWork(Session session, String pipelineName, PipelineHandle handle)
    {
		if (!_executor.isShutdown()) {
			processPWPTask(new CompletePipelineWorkTask(pipelineName, handle), session);
		}
    }

	/**
	 * Both timeouts are passed through as given; MonitorPipelinesTask divides the lock timeout by
	 * 1000.
	 */
	public PipelineMonitorReport monitorPipelines(Session session, String agentId, int processingTimeout, int pipelineLockTimeout, boolean debug)
	{
		PipelineMonitorReport report = null;
		if (!_executor.isShutdown()) {
			report = processPWPTask(new MonitorPipelinesTask(agentId, processingTimeout, pipelineLockTimeout, debug), session);
		}
		return report;
	}

	public void recoverPipelines(Session session, String agentId, int idleThreshold)
	{
		if (!_executor.isShutdown()) {
			processPWPTask(new MonitorPipelineRecoveryTask(agentId, idleThreshold), session);
		}
	}

	/**
	 * Daemon threads do not keep the JVM running.
	 */
	class DaemonThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread(Runnable r) {
			Thread result = new Thread(r);
			result.setDaemon(true);
			return result;
		}
	}

	/**
	 * Requests a PWP task to run in the daemon frame.  If the requestingSession is non null, the frame
	 * is notified it is starting processing and will swap in the threads frame and return that frame on
	 * task completion.
	 *
	 * @param task the task to run
	 * @param requestingSession the session of the requesting thread, may be null
	 * @return the result of the task
	 * @throws PlacementException
	 */
	private <T> T processPWPTask(PWPTask<T> task, Session requestingSession) throws PlacementException
	{
		T result = null;
		// Set the task environment
	    task.setTaskEnvironment(this, requestingSession, Thread.currentThread().getId());

	    // Tell the running thread it is switching out primary context
	    if (requestingSession != null) {
	    	// The caller's session is detached for the length of the task and rejoined in the
	    	// finally block, whether the task succeeds, fails or times out.
	    	requestingSession.leave();
	    }

		try {
			// Up to _taskRetries attempts run inside a single submission, so all of them share the
			// one timeout.
			RetriableTask<T> rTask = new RetriableTask<T>(task, _taskRetries);
			Future<T> future = _executor.submit(rTask);
			// If the task does not complete in the allocated time period, an exception will be thrown.
			result = future.get(_taskTimeout, TimeUnit.MILLISECONDS);

		} catch (TimeoutException e) {
			logger.warn("PWP Task Timeout - timeout while processing {} task on thread {}", task.getClass().getSimpleName(), task.getRequestingThreadId());
			throw PlacementException.TASK_TIMEOUT(task.getClass().getSimpleName(), task.getRequestingThreadId());

		} catch (InterruptedException e) {
			logger.warn("PWP Task Interrupted - interrupted while processing {} task on thread {}", task.getClass().getSimpleName(), task.getRequestingThreadId());
			throw PlacementException.TASK_INTERRUPTED(task.getClass().getSimpleName(), task.getRequestingThreadId());

		} catch (ExecutionException e) {
			// A PlacementException is rethrown unchanged. FetchCompletedWithErrors is turned into
			// a formatted message inside TASK_UNEXPECTED. Any other cause is logged and wrapped in
			// TASK_UNEXPECTED.
			if (e.getCause() instanceof PlacementException) {
				throw (PlacementException)e.getCause();

			} else {
				if (e.getCause() instanceof FetchCompletedWithErrors) {

					FetchCompletedWithErrors fce = (FetchCompletedWithErrors)e.getCause();
					String msg = ObjectivityUtilities.formatFetchWithErrorsException(fce);
					PlacementException placementEx = new PlacementException(msg, e.getCause());
					throw PlacementException.TASK_UNEXPECTED(task.getClass().getSimpleName(), task.getRequestingThreadId(), placementEx);

				} else {
					// Unanticipated exception type
					logger.warn("Unexpected PWP Task Exception - processing {} task on thread {}", task.getClass().getSimpleName(), task.getRequestingThreadId());
					throw PlacementException.TASK_UNEXPECTED(task.getClass().getSimpleName(), task.getRequestingThreadId(), e.getCause());
				}

			}

		} finally {
			// Tell the running thread it is switching back into primary context
			if (requestingSession != null) {
				requestingSession.join();
			}
		}
		// Stays null only if the task itself returned null.
		return result;
	}

	/**
	 * Takes the first PersistentPlacement the query returns; an empty result becomes an error. On
	 * failure the placement is cleared and the cause kept. The finally block closes the iterator
	 * and aborts the transaction only if they are still open.
	 */
	private void loadPlacement()
    {
	    // On startup, load the persistent placement management object.
	    Session userSession = _session;
		Iterator it = null;
	    try
	    {
	    	userSession.setWaitOption(getSessionLockWait());
	    	userSession.setOpenMode(2);

	    	logger.debug("PWP startup loading existing placement config");
	    	userSession.begin();
	    	it = new Query(PersistentPlacement.class.getName()).execute();
		    if (!it.hasNext()) {
		    	throw new Exception("Unable to locate placement management object.");
		    }
		    _placement = (PersistentPlacement) it.next();
		    it.close();
		    userSession.commit();

	    } catch (Exception t) {
	    	logger.error("PWP failed to load existing placement config : {}", t.getMessage());
	    	_placement = null;
	    	_initError = t;

	    } finally {
	    	if (it != null && it.isOpen()) {
	    		it.close();
	    	}
	    	if (userSession.isOpen()) {
	    		userSession.abort();
	    	}
	    }
    }

	/**
	 * Throws on every call when loading failed; a null _initError gives ERROR_CREATING_PLACEMENT
	 * with no cause.
	 */
	protected PersistentPlacement getPlacement()
    {
		if (_placement == null) {
			throw StorageException.ERROR_CREATING_PLACEMENT(_initError);
		}
		return _placement;
    }

}
