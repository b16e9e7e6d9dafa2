/*
 * Records that an agent has finished work on a pipeline. In one placement transaction it
 * write-locks the pipeline named by the handle's pipeline id, then calls completeProcessing with
 * the agent id and the handle's vertex filter.
 */
package com.solnevia.impl.plugins.pbp.tasking;

import com.solnevia.impl.plugins.pbp.persistent.PersistentPipeline;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineHandle;
import com.objy.db.app.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompletePipelineWorkTask extends PBPTask<Void>
{
    private final static Logger logger = LoggerFactory.getLogger(CompletePipelineWorkTask.class);

    private String _agentId = null;
    private PipelineHandle _completedTask = null;

    public CompletePipelineWorkTask(String inAgent, PipelineHandle inTask)
    {
        _completedTask = inTask;
        _agentId = inAgent;
    }
    
    @Override
    public Void call() throws Exception
    {
        logger.debug("Processing complete pipeline work for agent {}", _agentId);
        
        Session dbSession = getPlacementSession();

        try
        {
            // The mode is set before begin so that the transaction opens with the default lock
            // wait.
            setPlacementSessionMode(getDefaultLockWait(), 2, 0);

            dbSession.begin();

            PersistentPipeline targetPipeline = (PersistentPipeline) obtainWriteLockForPlacementObject(_completedTask.getPipelineId());
            targetPipeline.completeProcessing(_agentId,_completedTask.getVertexFilter());

            dbSession.commit();
        }
        finally
        {
            // The session is still open here only when a step before commit threw. Aborting
            // discards the partial completion, and the exception still reaches the caller.
            if (dbSession.isOpen())
            {
                logger.debug("ABORT transaction in CompletePipelineWorkTask from agent {}",_agentId);

                dbSession.abort();
            }
        }
        
        return null;
        
    }
}
