/*
 * Finishes one agent's unit of pipeline work inside a single placement transaction. call
 * write-locks the pipeline named by the handle and loads its state monitor by OID. It then tries
 * to write-lock the handle's container with a zero wait, and hands that container (or null when
 * the lock is refused) and the monitor to the pipeline's completeProcessing. Any exception aborts
 * the transaction before propagating.
 */
package com.solnevia.impl.plugins.pwp.tasking;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pwp.PlacementException;
import com.solnevia.impl.plugins.pwp.persistent.PersistentPipeline;
import com.solnevia.impl.plugins.pwp.persistent.PersistentPipelineContainer;
import com.solnevia.impl.plugins.pwp.persistent.PersistentPipelineStateMonitor;
import com.solnevia.impl.plugins.pwp.pipelining.PipelineHandle;
import com.objy.db.LockNotGrantedException;
import com.objy.db.app.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pipeline task that completes the processing of the container referenced by the completed pipeline handle,
 * using the state monitor referenced by that handle.
 */
public class CompletePipelineWorkTask extends PWPTask<Void>
{
	private static final Logger logger = LoggerFactory.getLogger(CompletePipelineWorkTask.class);
	
	private PipelineHandle _completedTask = null;
	private String _agentId = null;

	public CompletePipelineWorkTask(String agentId, PipelineHandle completedTask)
	{
		_completedTask = completedTask;
		_agentId = agentId;
	}
	
	@Override
	public Void call() throws PlacementException 
	{
		logger.debug("Processing complete pipeline work for agent {}", _agentId);
		
		Session session = getPlacementSession();
		
		try
		{
			setPlacementSessionMode(getDefaultLockWait(), 2, 0);
			session.begin();
						
			// The pipeline is locked before anything else; if this throws, nothing has been
			// changed and the finally block aborts.
			PersistentPipeline pipeline = (PersistentPipeline)obtainWriteLockForPlacementObject(_completedTask.getPipelineOid());					
			PersistentPipelineStateMonitor monitor = (PersistentPipelineStateMonitor)session.getFD().objectFrom(ObjectivityUtilities.getOidFromLong(_completedTask.getMonitorOid()));
			// Drops the wait to zero after the pipeline lock is held, so the container lock
			// attempted next fails at once instead of waiting the default lock time.
			session.setWaitOption(0);
			
			pipeline.completeProcessing(getLockedPipelineContainer(), monitor);

			session.commit();

		}
		finally
		{
			// The session is still open only when commit was not reached because something threw;
			// aborting releases the pipeline lock and the exception continues to the caller.
			if (session.isOpen()) 
			{
				logger.debug("ABORT transaction in CompletePipelineWorkContainerTask from agent {}", _agentId);
				session.abort();
			}
		}		
		
		return null;
	}	

	/**
	 * Returns null rather than throwing when the container lock is refused, so completeProcessing
	 * runs with a null container in that case.
	 */
	private PersistentPipelineContainer getLockedPipelineContainer()
	{
		PersistentPipelineContainer container = null;
		
		try
		{
		   	container = (PersistentPipelineContainer)obtainWriteLockForPlacementObject(_completedTask.getObjOid());
		}
		catch (LockNotGrantedException e)
		{
			logger.debug("CompletePipelineWorkTask unable to lock on pipeline container [{}]", ObjectivityUtilities.getOidFromLong(_completedTask.getObjOid()).getString());
		}
	
		return container;
	}

}
