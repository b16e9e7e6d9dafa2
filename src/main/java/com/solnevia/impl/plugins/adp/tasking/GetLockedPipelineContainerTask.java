/*
 * Adapts the locked-container behaviour to pipelines: handles are built from PipelineContainer
 * objects, and a missing candidate is replaced by a new container that the pipeline creates.
 */
package com.solnevia.impl.plugins.adp.tasking;

import com.solnevia.impl.plugins.adp.ContainerHandle;
import com.solnevia.impl.plugins.adp.PipelineContainer;
import com.solnevia.impl.plugins.adp.PipelineContainerHandle;
import com.solnevia.impl.plugins.adp.PlacementException;
import com.solnevia.impl.plugins.adp.persistent.PersistentPipeline;
import com.objy.db.app.Session;
import com.objy.db.app.storage.ooContObj;

public abstract class GetLockedPipelineContainerTask extends GetLockedContainerTask<PipelineContainerHandle>
{


  @Override
  protected ContainerHandle getContainerHandle(ooContObj oo)
  {
    return PipelineContainerHandle.fromStorageContainer((PipelineContainer)oo);
  }

  /**
   * Needs an open placement-session transaction, which it commits and reopens when it creates a
   * new container.
   */
  protected LockedContainerResult processResult(LockedContainerResult candidate, PersistentPipeline waitOnPipeline)
    throws PlacementException
  {
    if (candidate == null)
      {
        Session s = getPlacementSession();
        PipelineContainer pc = waitOnPipeline.createNewContainer();
        long candidateOid = pc.getContObjOid();
        // The commit is needed before locking because lockForRequestingSession reads the container
        // through the requesting session.
        s.commit();
        s.begin();
        return lockForRequestingSession(candidateOid);
      }
    else return candidate;
  }


}
