package com.solnevia.impl.util;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A callable task that retries itself upon failure.
 */
public class RetriableTask<T> implements Callable<T> {
    /**
     * Wraps a Callable and calls it again after a failed attempt, up to a fixed count of calls.
     */
    private final static Logger logger = LoggerFactory.getLogger(RetriableTask.class);

    private final Callable<T> _wrappedTask;
    private final int _tries;
    
    /**
     * Creates a new task to retry the wrapped task upon failure.
     * @param wrappedTask     The task to be wrapped, which will be retried upon failure
     * @param retries         The maximum number of calls to the wrapped task (including the 
     *                            initial call to the wrapped task).
     */
    public RetriableTask(Callable<T> wrappedTask, int retries) {
        _wrappedTask = wrappedTask;
        _tries = retries;
    }
    
    /**
     * {@inheritDoc}
     * Attempts to run the wrapped task up to the max number of times provided.
     */
    public T call() throws Exception {
        // Counts calls, not retries. A value of 1 means a single call, and its exception is
        // rethrown.
        int tries = _tries;
        
        while (true) {
            try {
                return _wrappedTask.call();
            } catch (InterruptedException e) {
                throw e;
            } catch (CancellationException e) {
                throw e;
            } catch (Exception e) {
                if (--tries == 0) {
                    // The last attempt's exception is the one rethrown. Earlier ones are only
                    // logged at debug level.
                    throw e;
                }
                
                if (logger.isDebugEnabled()) {
                    logger.debug("Exception in executor task for task type [ {} ] - {} retries remaining... ", _wrappedTask.getClass().getName(), tries);
                }
            }
        }
    }
}
