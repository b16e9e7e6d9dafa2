package com.solnevia.impl.statistics;

import com.solnevia.StorageException;
import com.solnevia.impl.PersistentConfiguration;
import com.solnevia.impl.util.DaemonThreadFactory;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.TransactionInProgressException;
import com.objy.db.app.Session;
import com.objy.db.app.ooId;
import com.objy.pm.Access;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This manager handles the queuing and persistent storage for statistics information about the store. 
 */
public class StatisticsManager
{
    /**
     * The queue and _queuedDelta are touched only from the single executor thread, so they need no
     * locking.
     */
    static final Logger logger = LoggerFactory.getLogger(StatisticsManager.class);

    private static final String STATS_CONFIG_NAME = "Statistics";
    private static final String STATS_SESSION_NAME = "_IG_Stats";
    // Maximum time to wait for shutdown of the statistics queue after transactions have shutdown
    private static final int STATS_SHUTDOWN_TIMEOUT = 60; // in seconds
    // Maximum time to block while a negative delta is flushed
    private static final int STATS_BLOCKING_TIMEOUT = 5; // in seconds
    /**
     * Flush triggers: more than 100 queued transactions, more than 10000 net queued elements, or
     * more than 5 whole seconds since the last flush.
     */
    private static final long MAX_QUEUED_TRANSACTIONS = 100;
    private static final int MAX_STATS_AGE_SECONDS = 5;
    private static final long MAX_QUEUED_DELTA = 10000;
    
    private long _lastFlushTime = 0;
    private long _queuedDelta = 0;   
    private Queue<TransactionStatistics> _statsQueue = new LinkedList<TransactionStatistics>();
    private ExecutorService _executor = null;
    private Session _session = null;
    private PersistentStatistics _pStats = null;
    private ooId[] _pStatsOid = null;
    /**
     * Read by checkLimit on caller threads, hence atomic; written only on the executor thread.
     */
    private AtomicLong _cachedElementCount = new AtomicLong(0);
    // By default, we have no limit
    private AtomicLong _cachedElementLimit = new AtomicLong(Long.MAX_VALUE);

    
    /**
     * Create a new statistics queue and updating thread to push changes to the database.
     */
    public StatisticsManager()
    {
        // One thread owns the statistics session, so every session call must be submitted to this
        // executor.
        _executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
        _lastFlushTime = System.currentTimeMillis();

        // Make sure that the session is initialized on the submit thread
        Future<?> t = _executor.submit(new Runnable()
        {
            public void run()
            {
                initialize();
            }
        });
        // Wait for the initialization to complete
        try
        {
            // Blocks until the session and cached values are ready. An interrupt is reported with
            // no cause; other failures carry the original cause.
            t.get();
        }
        catch (InterruptedException e)
        {
            shutdown();
            throw (StorageException.ERROR_CREATING_STATISTICS(null));
        }
        catch (ExecutionException e)
        {
            shutdown();
            throw (StorageException.ERROR_CREATING_STATISTICS(e.getCause()));
        }
    }
    

    /**
     * If there are any limits in effect with respect to the number of elements in the store, check those now and
     * throw a transaction abort exception if the limit is exceeded. Taking the API limit back to an internal
     * limit is sufficient for this as the limit seen by the user will never exceed that set in the configuration.
     */
    public void checkLimit()
    {
        long limit = _cachedElementLimit.get();
        long val = _cachedElementCount.get();
        // Throws only once the count is strictly over the limit. With a limit of 1000, a count of
        // 1000 passes and 1001 throws.
        if (limit - val < 0)
        {
            throw (StorageException.ELEMENT_COUNT_EXCEEDED(limit, val));
        }
    }
    
    
    /**
     * Submit stats for a committed transaction asynchronously. This should only ever be called after the transaction
     * classes methods have been invoked and any necessary checks for element limits generated (otherwise we may have
     * already committed stats that are invalid).
     * @param txStats The information about changes made in a transaction.
     */
    public void submitTransactionStatistics(final TransactionStatistics txStats)
    {
        // After shutdown, submitted statistics are dropped without any error.
        if (!_executor.isShutdown())
        {
            Future<?> t = _executor.submit(new Runnable()
            {
                public void run()
                {
                    _statsQueue.add(txStats);
                    _queuedDelta += txStats.getTotalDelta();
                
                    // If flush requirements are met, commit the queue
                    if (txStats.getTotalDelta() < 0
                        || flushRequired())
                    {
                        processQueue();
                    }
                }
            });
            
            // If this is a negative delta, we really do need to ensure the queue is processed 
            // to ensure we don't exceed a future capacity limit. Force flush and block.
            if (txStats.getTotalDelta() < 0)
            {
                logger.debug("Flushing statistics : [Blocking on -ve delta]");
                try
                {
                    // The caller waits at most 5 seconds; a timeout or failure is only logged, and
                    // the flush may still finish later.
                    t.get(STATS_BLOCKING_TIMEOUT, TimeUnit.SECONDS);
                }
                catch (Exception e)
                {
                    logger.debug("Timeout committing negative delta statistics");
                }
                logger.debug("Flushing statistics : [-ve delta complete]");
            }
        }
    }
    

    /**
     * Issue a shut down on the executor queue and attempt to process any remaining items left in the queue. Any
     * exceptions will be ignored and the method will only wait for the shutdown timeout before giving up on the shutdown.
     */
    public void shutdown()
    {
        if (!_executor.isShutdown())
        {
            try
            {
                logger.debug("Shutting down StatisticsManager");
                // Issue the termination via the executor queue so that any final updates can be processed
                _executor.submit(new Runnable()
                {
                    public void run()
                    {
                        terminate();
                    }
                });
                // Set the executor not to accept any more stats update tasks and wait for completion
                _executor.shutdown();
                // Waits up to 60 seconds; if the wait times out it returns quietly, and only an
                // interrupt forces shutdownNow.
                _executor.awaitTermination(STATS_SHUTDOWN_TIMEOUT, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                logger.debug("StatisticsManager shut down timed out");
                try
                {
                    _executor.shutdownNow();
                }
                catch (Exception ignore)
                {
                    logger.debug("StatisticsManager cannot shut down");
                }
            }
            catch (RejectedExecutionException e)
            {
                logger.debug("StatisticsManager rejected shut down");
            }
        }
    }

    
    private void processQueue()
    {
        try
        {
            // Once the session is terminated, nothing else is written.
            if (!_session.isTerminated()) 
            {
                // Write out the queue to Objy, pull all available objects off the queue
                _session.begin();
                _session.openContainers(_pStatsOid, 2);

                while (_statsQueue.size() > 0)
                {
                    _pStats.updateForTransaction(_statsQueue.poll());
                }
                
                long total = _pStats.getElementCount();
                logger.debug("Stats flushed - New totals - T:{}", total);

                // Cache the limit if it needs to be updated
                if (total > _cachedElementLimit.get())
                {
                    calculateAndSetLimit();
                }
                _cachedElementCount.set(total);
                // The delta is reset only after a successful update; it counts elements not yet
                // written.
                _queuedDelta = 0;            
                _session.commit();
            }
        }
        catch(ObjyRuntimeException e)
        {
            logger.debug("StatisticsManager failed to commit - {}", e.getMessage());
        }
        finally
        {
            // Any failure before commit leaves the transaction open; it is aborted here so the
            // session can begin again.
            if (_session.isOpen())
            {
                _session.abort();
            }
        }
    }
    
    
    /**
     * Determine if the queued stats meet any of the criteria for flushing.
     * @return
     */
    private boolean flushRequired()
    {
        long now = System.currentTimeMillis();
        boolean doFlush = false;

        if (_queuedDelta > MAX_QUEUED_DELTA) {
            logger.debug("Flushing statistics [Queued Delta]");
            doFlush = true;
           
        }
        else if (_statsQueue.size() > MAX_QUEUED_TRANSACTIONS)
        {
            logger.debug("Flushing statistics [Queued Length]");
            doFlush = true;   
        }
        else if ((now - _lastFlushTime) / 1000 > MAX_STATS_AGE_SECONDS)
        {
            logger.debug("Flushing statistics [Age]");
            doFlush = true;
        }
        
        if (doFlush)
        {
            // The flush time is reset whichever rule fired.
            _lastFlushTime = now;
            return true;
        }
        
        return false;
    }
    

    private void terminate()
    {
        logger.debug("Flushing statistics [On Terminate]");
        // Perform a final flush of the queue
        processQueue();
        try
        {
            // If a transaction is still open, the session stays unterminated and only a debug
            // message is logged.
            _session.terminate();
        }
        catch (TransactionInProgressException e)
        {
            logger.debug("Transaction in process while trying to terminate statistics session");
        }
    }
    
    
    private void initialize()
    {
        // We don't want a very large session for stats, just enough for this one object.
        Session stSession = new Session(10, 500, STATS_SESSION_NAME);
        _session = stSession;
        _session.setWaitOption(-1);
        _session.setOpenMode(2);
        _session.setIteratorSkipInternal(false);
        _session.setAllowUnregisterableTypes(true);
        _session.begin();
        
        try
        {
            // Get hold of the PersistentStatistics object, or create a new one if necessary
            PersistentConfiguration pConfig = new PersistentConfiguration(stSession);
            _pStats = (PersistentStatistics)pConfig.getConfigurationObject(STATS_CONFIG_NAME);
            // The first start on a store creates and registers the statistics object; later starts
            // reuse it.
            if (_pStats == null)
            {
                _pStats = PersistentStatistics.initialiseNew();
                pConfig.addConfigurationObject(STATS_CONFIG_NAME, _pStats);
            }
            _pStatsOid = new ooId[] { _pStats.getOid() };

            // Setup the cached variables
            _cachedElementCount.set(_pStats.getElementCount());
            calculateAndSetLimit();
            _session.commit();
        }
        finally
        {
            // Reaching here with the session open means commit was never called, so startup failed
            // and the exception propagates.
            if (_session.isOpen())
            {
                logger.debug("Failed to initialize statistics, aborting startup");
                _session.abort();
            }
        }
    }


    private void calculateAndSetLimit()
    {
        long ignodes = Access.getIGNodes();
        logger.debug("igNodes value : " + ignodes);
        // A value of 0 means no element limit.
        long limit = (ignodes == 0) ? Long.MAX_VALUE : ignodes;
        
        _cachedElementLimit.set(limit);
    }

}
