/*
 * Locks a pipeline's input container for the requesting session. In one placement-session
 * transaction it write-locks the pipeline by oid and offers candidate input containers to this
 * task as lock acquirer. processResult creates and locks a new container when none was granted.
 * There is no catch block, so exceptions reach the caller unchanged, and an open transaction is
 * aborted and logged.
 */
package com.solnevia.impl.plugins.adp.tasking;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.adp.PipelineContainerHandle;
import com.solnevia.impl.plugins.adp.PlacementException;
import com.solnevia.impl.plugins.adp.persistent.PersistentPipeline;
import com.objy.db.app.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The GetPipelineInputContainerTask retrieves the input container from a pipeline
 */
public class GetPipelineInputContainerTask extends GetLockedPipelineContainerTask
{
  private static final Logger logger = LoggerFactory.getLogger(GetPipelineInputContainerTask.class);

  private long _pipelineId = 0;
  
  public GetPipelineInputContainerTask(long pipelineId)
  {
    _pipelineId = pipelineId;
  }

  @Override
  public PipelineContainerHandle call()
    throws PlacementException
  {
    logger.trace("Processing initial pipeline input container from thread {}", _requestingThreadId);
    Session session = getPlacementSession();
    LockedContainerResult rslt = null;
    try
      {
        setPlacementSessionMode(getDefaultLockWait(), 2, 0);
        session.begin();
        // The pipeline is write-locked before its input container is requested or created.
        PersistentPipeline p = (PersistentPipeline)obtainWriteLockForPlacementObject(_pipelineId);
        // processResult may commit and begin again when it creates a container, so the commit
        // below can close that second transaction.
        rslt = processResult(p.getInputContainer(this), p);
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
    // Reached only after a successful commit; the cast matches the PipelineContainerHandle built
    // by getContainerHandle.
    return (PipelineContainerHandle)rslt.getContainerHandle();
  }

}
