package com.solnevia.impl.plugins.pwp.persistent;

import com.solnevia.impl.plugins.pwp.pipelining.PipelineTask;
import com.objy.db.app.Iterator;
import com.objy.db.app.ooObj;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent record of one pipeline's pending-task count and its limits. ensureEmpty checks for
 * tasks in the same database container as this object.
 */
public class PersistentPipelineContainer extends ooObj
{
	private final static Logger logger = LoggerFactory.getLogger(PersistentPipelineContainer.class);

	// number of pending tasks for the pipeline
	private int taskCount = 0;
	
	// limit of pending pipeline tasks
	private int taskLimit;
	
	// threshold of pending pipeline tasks
	private int taskThreshold;
	
	// logical pipeline id to track the number of pending tasks
	private long pipelineId;
	
	// the id of the state monitor for this pipeline
	private long handleId;
	
	/**
	 * Constructs the instance.
	 * 
	 * @param primaryPipelineId the id of the pipeline
	 * @param handleId the id of the state monitor
	 * @param taskLimit the task limit
	 * @param taskThreshold the task threshold
	 */
	public PersistentPipelineContainer(long primaryPipelineId, long handleId, int taskLimit, int taskThreshold)
	{
		this.taskLimit = taskLimit;
		this.taskThreshold = taskThreshold;
		this.pipelineId = primaryPipelineId;
		this.handleId = handleId;
	}

	public long getPipelineId()
	{
		fetch();
		return pipelineId;
	}
	
	public long getMonitorId()
	{
		fetch();
		return handleId;
	}
	
	public int getTaskCount() {
		fetch();
		return taskCount;
	}
	
	/**
	 * The count changes only through this method and taskRemoved, and each calls markModified
	 * before it writes.
	 */
	public void taskInserted()
	{
		this.markModified();
		++taskCount;
	}
	
	public void taskRemoved()
	{
		this.markModified();
		--taskCount;
	}

	public int getTaskLimit()
	{
		fetch();
		return taskLimit;
	}
	
	public void setTaskLimit(int taskLimit)
	{
		markModified();
		this.taskLimit = taskLimit;
	}
	
	public int getTaskThreshold()
	{
		fetch();
		return taskThreshold;
	}
	
	public void setTaskThreshold(int taskThreshold)
	{
		markModified();
		this.taskThreshold = taskThreshold;
	}
	
	/**
	 * True when no PipelineTask object is left in this object's container. The iterator is closed
	 * in finally, even when the result is returned from the try block.
	 */
	public boolean ensureEmpty()
	{
		Iterator iter = null;
		try
		{
			iter = this.getContainer().scan(PipelineTask.class.getName());
			return !iter.hasNext();
		}
		finally
		{
			if (iter != null && iter.isOpen()) iter.close();
		}
	}
	
	/**
	 * Writes only when the limit or the threshold differs, so an unchanged configuration never
	 * marks this object modified.
	 */
	public void checkConfiguration(int taskLimit, int taskThreshold)
	{
		if ((this.getTaskLimit() != taskLimit) || (this.getTaskThreshold() != taskThreshold))
		{
			markModified();
			this.taskLimit = taskLimit;
			this.taskThreshold = taskThreshold;
		}
	}
}
