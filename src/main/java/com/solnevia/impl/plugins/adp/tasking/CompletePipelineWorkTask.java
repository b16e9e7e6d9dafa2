/*
 * Marks a pipeline container's work as done in one placement-session transaction. It write-locks
 * the pipeline and the container named by the handle, reads the persistent container record, and
 * passes both containers to the pipeline's completeProcessing. There is no catch block, so lookup,
 * lock and completion exceptions reach the caller unchanged, and the finally block aborts the open
 * transaction.
 */
package com.solnevia.impl.plugins.adp.tasking;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.adp.PipelineContainer;
import com.solnevia.impl.plugins.adp.PipelineContainerHandle;
import com.solnevia.impl.plugins.adp.PlacementException;
import com.solnevia.impl.plugins.adp.persistent.PersistentPipeline;
import com.solnevia.impl.plugins.adp.persistent.PersistentPipelineContainer;
import com.objy.db.app.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The CompletePipelineWorkTask informs a pipeline that work on a particular container
 * of a pipelined agent has been completed.
 */
public class CompletePipelineWorkTask extends ADPTask<Void>
{
  private static final Logger logger = LoggerFactory.getLogger(CompletePipelineWorkTask.class);
  
  private String _agentId = null;
  private PipelineContainerHandle _completedTask = null;
  
  public CompletePipelineWorkTask(String agentId, PipelineContainerHandle completedTask)
  {
    _completedTask = completedTask;
    _agentId = agentId;
  }

  @Override
  public Void call()
    throws PlacementException
  {
    logger.debug("Processing complete pipeline work for agent {}", _agentId);
    Session session = getPlacementSession();
    try
      {
        // Uses the executor's default lock wait, where ClearAllGroupData passes 0; open mode 2 and
        // MROW 0 are set before begin.
        setPlacementSessionMode(getDefaultLockWait(), 2, 0);
        session.begin();
        // The pipeline is locked before its container, and both oids come from the handle passed
        // to the constructor.
        PersistentPipeline pipeline = (PersistentPipeline) obtainWriteLockForPlacementObject(_completedTask.getPipelineOid());
        PipelineContainer container = (PipelineContainer) obtainWriteLockForPlacementObject(_completedTask.getContainerOid());
        // The persistent container is fetched directly by oid without the atomic write-lock helper
        // used for the other two objects.
        PersistentPipelineContainer woc = (PersistentPipelineContainer) session.getFD().objectFrom(ObjectivityUtilities.getOidFromLong(_completedTask.getPersistentContainerOid()));
        pipeline.completeProcessing(container, woc);
        session.commit();
      }
    finally
      {
        if (session.isOpen()) session.abort();
      }
    return null;
  }

}
