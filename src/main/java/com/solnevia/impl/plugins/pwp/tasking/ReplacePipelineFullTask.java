/*
 * Swaps a pipeline's full input container for a fresh one within a single transaction. It
 * write-locks the pipeline named by the handle, reads the monitor named by the handle, marks that
 * container ready, and then gets the next input container through processResult. The handle of the
 * new container is returned. Any exception rethrows after the finally block aborts the open
 * transaction, so nothing partial is committed.
 */
package com.solnevia.impl.plugins.pwp.tasking;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pwp.PlacementException;
import com.solnevia.impl.plugins.pwp.persistent.PersistentPipeline;
import com.solnevia.impl.plugins.pwp.persistent.PersistentPipelineStateMonitor;
import com.solnevia.impl.plugins.pwp.pipelining.PipelineHandle;
import com.objy.db.app.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplacePipelineFullTask extends GetPipelineTask
{
	private static final Logger logger = LoggerFactory.getLogger(ReplacePipelineFullTask.class);
	private PipelineHandle _handle;

	public ReplacePipelineFullTask(PipelineHandle handle)
	{
		_handle = handle;
	}

	@Override
	public PipelineHandle call() throws PlacementException
	{
		logger.trace("Replacing full pipeline container from thread {}", _requestingThreadId);
		Session session = getPlacementSession();
		LockedObjectResult result = null;
		try {
			// Uses the executor's default lock wait, so a lock held elsewhere can block this task
			// until the caller's task timeout.
			setPlacementSessionMode(getDefaultLockWait(), 2, 0);
			session.begin();
			PersistentPipeline pipeline = (PersistentPipeline) obtainWriteLockForPlacementObject(_handle.getPipelineOid());
			// Only the pipeline is write-locked; the monitor is resolved straight from its oid
			// without its own lock.
			PersistentPipelineStateMonitor monitor = (PersistentPipelineStateMonitor) session.getFD().objectFrom(ObjectivityUtilities.getOidFromLong(_handle.getMonitorOid()));
			pipeline.containerReady(monitor);
			// The input container is requested after containerReady, so it reflects the swap.
			result = processResult(pipeline.getInputContainer(this), pipeline);
			session.commit();

		} finally {
			if (session.isOpen()) {
				session.abort();
			}
		}
		logger.trace("Completed replacing full pipeline container from thread {}", _requestingThreadId);
		return (PipelineHandle) result.getContainerHandle();
	}

}
