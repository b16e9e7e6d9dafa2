/*
 * Hands an agent the current input container of one pipeline, locked in the agent's own session.
 * call write-locks the pipeline in the placement session and lets the pipeline pick an input
 * container, using this task as the lock checker. Through processResult, it creates and locks a
 * new container when none is returned. The container's handle is returned after commit.
 */
package com.solnevia.impl.plugins.pwp.tasking;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pwp.PlacementException;
import com.solnevia.impl.plugins.pwp.persistent.PersistentPipeline;
import com.solnevia.impl.plugins.pwp.pipelining.PipelineHandle;
import com.objy.db.app.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pipeline task that determines if the specified pipeline has an input container available for processing,
 * this container is either currently available or immediately available to the connecting agent.
 */
public class GetPipelineInputTask extends GetPipelineTask
{
	private static final Logger logger = LoggerFactory.getLogger(GetPipelineInputTask.class);
	
	/**
	 * Pipeline OID in long form, passed straight to obtainWriteLockForPlacementObject.
	 */
	private long _pipelineId = 0;
	
	public GetPipelineInputTask(long pipelineId)
	{
		_pipelineId = pipelineId;
	}

	@Override
	public PipelineHandle call() throws PlacementException 
	{
		logger.trace("Processing initial pipeline input container from thread {}", _requestingThreadId);
		
		Session session = getPlacementSession();
		LockedObjectResult result = null;
		
		try
		{
			setPlacementSessionMode(getDefaultLockWait(), 2, 0);					
			session.begin();			
						
			PersistentPipeline pipeline = (PersistentPipeline)obtainWriteLockForPlacementObject(_pipelineId);
			
			// Passing this lets the pipeline call canAquireLock, which tries the lock in the
			// requesting session and yields null on failure instead of throwing.
			LockedObjectResult containerResult = pipeline.getInputContainer(this);			
			result = processResult(containerResult, pipeline);
			
			session.commit();
		}
		finally
		{
			if (session.isOpen()) 
			{
				logger.debug("ABORT transaction in GetPipelineInputContainerTask for PL {}", ObjectivityUtilities.getOidFromLong(_pipelineId).getString());
				session.abort();
			}
		}
		
		logger.trace("Completed initial pipeline input container from thread {}", _requestingThreadId);
		
		// The cast holds because GetPipelineTask builds every handle with
		// PipelineHandle.fromPipeline.
		return (PipelineHandle)result.getContainerHandle();
	}	
}
