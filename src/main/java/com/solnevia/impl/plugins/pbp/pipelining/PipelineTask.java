/*
 * Persistent base for pipelined tasks, linked one-to-one to a persistent pipeline through the
 * pipeline relationship that the queueing query matches on. Subclasses supply the target id,
 * preprocess and process. Two stored counters steer reruns. retryOnFailure raises
 * failureRetryCount, and past the failure limit the retry strategy makes the task dormant or
 * deletable. retryOnSuccess raises retryCount, which retryRequired compares with the success retry
 * limit. By default failures are retried without limit, successes are not rerun, and the strategy
 * is MARK_DORMANT.
 */
package com.solnevia.impl.plugins.pbp.pipelining;

import com.solnevia.TaskManager;
import com.solnevia.tasking.InvalidTaskException;
import com.solnevia.tasking.RetriableTask;
import com.solnevia.tasking.TargetFinder;
import com.solnevia.tasking.TaskContext;
import com.objy.db.app.OneToOne;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooObj;

public abstract class PipelineTask extends ooObj implements RetriableTask
{
    private ToOneRelationship pipeline;//linkToPipeline
    static private OneToOne pipeline_Relationship () {
        return new OneToOne ( "pipeline",
                "com.solnevia.impl.plugins.pbp.persistent.PersistentPipeline",
                "tasks",
                (byte)3, 
                (byte)3, 
                false, 
                false, 
                (byte) 0);
    };

    protected PipelineTask()
    {
        super();
    }
    
    /**
     * Never returns normally: the cause is always wrapped in InvalidTaskException and thrown.
     */
    protected void reportInvalidTask(Throwable e)
    {
        throw new InvalidTaskException(e);
    }

    public abstract long getTargetId();
    
    public TaskManager.TargetGroup getTargetGroup()
    {
        return TaskManager.TargetGroup.VERTEX;
    }
    
    public abstract void preProcess(TargetFinder targetFinder, TaskContext context);
    public abstract void process(TaskContext context);
    
    private short failureRetryCount = 0;
    private short retryCount = 0;

    @Override
    public short getMaxFailureRetryCount()
    {
        // A negative limit disables the failure check, so by default isDormant and shouldDelete
        // are both false.
        return -1;
    }

    @Override
    public short getMaxRetryCount()
    {
        return 0;
    }

    private static final int RETRY_FOREVER = -1;
    /**
     * Fetches before reading the counter; with a limit of 3 it turns true once failureRetryCount
     * reaches 4, after four failures.
     */
    final boolean isMaxFailureRetryLimitExceeded()
    {
        // Make sure the persistent fields are loaded.
        this.fetch();        
        
        final short maxFailureRetryCount = getMaxFailureRetryCount();
        return (maxFailureRetryCount >= 0) && (failureRetryCount > maxFailureRetryCount); 
    }
    
    public final boolean isDormant()
    {
        // Shares the limit test with shouldDelete; the strategy decides which of the two can be
        // true, never both.
        return (isMaxFailureRetryLimitExceeded() && getRetryFailureStrategy().equals(RetryFailureStrategy.MARK_DORMANT));
    }
    
    public final void resetDormant()
    {
        // Clearing the failure counter makes isDormant false again, so the task is preprocessed
        // and processed on the next run.
        this.markModified();
        failureRetryCount = 0;
    }
    
    final boolean retryRequired()
    {
        this.fetch();
        final short maxRetryCount = getMaxRetryCount();    
        // Zero means no reruns; -1 always reruns; with a limit of 2 it is true for retryCount 0, 1
        // and 2, so the task runs four times before deletion.
        return (maxRetryCount != 0) && ((maxRetryCount == RETRY_FOREVER) || (retryCount <= maxRetryCount)); 
    }
    
    public void onTaskFailure(Throwable e)
    {
        // Allow the user to add specific error handing here.  
    }

    public RetryFailureStrategy getRetryFailureStrategy()
    {
        return RetryFailureStrategy.MARK_DORMANT;
    }
    
    final void retryOnFailure()
    {
        this.markModified();
        ++this.failureRetryCount;
    }
    
    final void retryOnSuccess()
    {
        this.markModified();
        ++this.retryCount;
    }
    
    final boolean shouldDelete()
    {
        return (isMaxFailureRetryLimitExceeded() && getRetryFailureStrategy().equals(RetryFailureStrategy.DELETE));
    }
}
