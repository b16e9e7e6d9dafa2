/*
 * Replaces a full pipeline input container. In one transaction it write-locks the pipeline, hands
 * it the full container as ready, gets a new input container from the pipeline, and returns the
 * handle that processResult builds from it. Exceptions are not caught here, so they reach the
 * caller unchanged after the finally block aborts any open transaction.
 */
package com.solnevia.impl.plugins.adp.tasking;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.adp.PipelineContainerHandle;
import com.solnevia.impl.plugins.adp.PlacementException;
import com.solnevia.impl.plugins.adp.persistent.PersistentPipeline;
import com.solnevia.impl.plugins.adp.persistent.PersistentPipelineContainer;
import com.objy.db.app.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces a full pipeline container.
 */
public class ReplaceFullPipelineContainerTask extends GetLockedPipelineContainerTask
{
    private static final Logger logger = LoggerFactory.getLogger(ReplaceFullPipelineContainerTask.class);
    
    private PipelineContainerHandle _existing = null;
    
    public ReplaceFullPipelineContainerTask(PipelineContainerHandle existing)
    {
        _existing = existing;
    }
    
    @Override
    public PipelineContainerHandle call() throws PlacementException
    {
        logger.debug("Processing full pipeline input container from thread {}", _requestingThreadId);
        
        LockedContainerResult result = null;
        Session session = getPlacementSession();
        try
        {
            setPlacementSessionMode(getDefaultLockWait(), 2, 0);
            session.begin();
            // Locking the pipeline first keeps the ready-marking and the new container allocation
            // in one unit against other tasks working on the same pipeline.
            PersistentPipeline pipeline = (PersistentPipeline)obtainWriteLockForPlacementObject(_existing.getPipelineOid());
            PersistentPipelineContainer existing = (PersistentPipelineContainer)session.getFD().objectFrom(ObjectivityUtilities.getOidFromLong(_existing.getPersistentContainerOid()));
            pipeline.containerReady(existing); 
            LockedContainerResult refresh =  pipeline.getInputContainer(this);
            result = processResult(refresh, pipeline);
            session.commit();
        }
        finally
        {
            if (session.isOpen()) session.abort();
        }
        
        logger.debug("Completing full pipeline input container from thread {}", _requestingThreadId);
        return (PipelineContainerHandle)result.getContainerHandle();
    }
}
