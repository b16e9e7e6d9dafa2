package com.solnevia.impl.plugins.adp;

import com.solnevia.impl.plugins.adp.pipelining.PipelineTask;
import com.objy.db.app.Iterator;

/**
 * Placement container that counts pending pipeline tasks; the counts and limits persist with the
 * container.
 */
public class PipelineContainer extends PlacementContainer
{
    // Parent pipeline
    private long pipelineOid = 0;
    
    // Current task count inserted
    private long taskCount = 0;
    
    // Tasking limit
    private long taskLimit = 0;
    
    // Tasking process limit
    private long taskThreshold = taskLimit;
    
    public PipelineContainer(long containerOid, long persistentStorageOid, long pipelineGroup, int pageLimit, int threshold)
    {
        // The constructor's pageLimit becomes the task limit, and the base page limit is fixed.
        // persistentStorageOid fills the base persistent container OID slot.
        super(containerOid, persistentStorageOid, 65534);
        
        // Our pipeline group
        pipelineOid = pipelineGroup;
        
        // Our task limit
        taskLimit = pageLimit;
        
        // Our default process limit
        taskThreshold = threshold;
    }
    
    /**
     * Get the max number of pending tasks before the Pipeline should be processed
     */
    public long getTaskThreshold()
    {
        // Refresh container before access
        fetch();
        return taskThreshold;
    }
    
    /**
     * Get the max number of pending tasks before the Pipeline should stop inserting
     */
    public long getTaskLimit()
    {
        // Refresh container before access
        fetch();
        return taskLimit;
    }

    /**
     * Get the parent Pipeline for this container
     */
    public long getPipelineOid()
    {
        // Refresh container before access
        fetch();
        return pipelineOid;
    }

    /**
     * Get our task count
     */
    public long getTaskCount()
    {
        // Refresh container before access
        fetch();
        return taskCount;
    }

    public void taskInserted()
    {
        // Mark World Dirty
        markModified();
        // markModified comes before the change so the new count is written on commit.
        ++taskCount;
    }

    public void taskComplete(PipelineTask task)
    {
        // Mark World Dirty
        markModified();
        // Pairs with taskInserted; the count has no floor.
        --taskCount;
    }
    
    /**
     * True only when a scan finds no PipelineTask objects; taskCount is not consulted.
     */
    public boolean ensureEmpty()
    {
        Iterator taskList = null;
        
        try
        {
            // Get a list of tasks in this container
            taskList = scan(PipelineTask.class.getName());
            if(taskList.hasNext())
            {
                return false;
            }
        }
        finally
        {
            // Closes the iterator on both the early false return and the normal exit.
            if(taskList != null && taskList.isOpen())
            {
                taskList.close();
            }
        }
        
        return true;
    }
    
    public void checkConfiguration(int newTaskLimit, int newThreshold)
    {
        // The getters fetch, so stored values are compared. The container is marked dirty only on
        // a real change.
        if(getTaskLimit() != newTaskLimit ||
           getTaskThreshold() != newThreshold)
        {
            markModified();
            taskLimit = newTaskLimit;
            taskThreshold = newThreshold;
        }
    }
}
