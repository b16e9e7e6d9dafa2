/*
 * Supplies the pipeline-specific hooks of ContainerProxy for a single pipeline. Container handles
 * come from the TaskExecutor, looked up by the pipeline id. Placement is capped by each
 * container's task limit and counted as tasks go in. Placement failures raise
 * CANNOT_INSERT_IN_PIPELINE, naming this pipeline.
 */
package com.solnevia.impl.plugins.pwp.pipelining;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pwp.ContainerProxy;
import com.solnevia.impl.plugins.pwp.PlacementException;
import com.solnevia.impl.plugins.pwp.persistent.PersistentPipelineContainer;
import com.solnevia.impl.plugins.pwp.tasking.TaskExecutor;
import com.objy.db.app.PlacementConditions;
import com.objy.db.app.Session;
import com.objy.db.app.ooObj;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container proxy for pipeline storage.
 */
public class PipelineContainerProxy extends ContainerProxy<PipelineHandle, PersistentPipelineContainer> 
{
    private static final Logger logger = LoggerFactory.getLogger(PipelineContainerProxy.class);
    private long _pipelineId = 0;
    private TaskExecutor _executor = null;

    public PipelineContainerProxy(long pipelineId, Session session, TaskExecutor executor) 
    {
        super(session);
        _pipelineId = pipelineId;
        _executor = executor;
    }
    
    @Override
    protected PipelineHandle replaceFullContainer(PipelineHandle currentHandle) throws PlacementException 
    {
        logger.debug("Replacing full container for {} pipeline", ObjectivityUtilities.getOidFromLong(_pipelineId).getString());
        return _executor.replaceFullPipelineContainer(_session, currentHandle);
    }

    @Override
    protected PipelineHandle replaceLockedContainer(PipelineHandle currentHandle) throws PlacementException 
    {
        logger.debug("Replacing locked container for {} pipeline", ObjectivityUtilities.getOidFromLong(_pipelineId).getString());
        return _executor.getPipelineContainer(_session, _pipelineId);
    }

    @Override
    protected PipelineHandle getInitialHandle() throws PlacementException 
    {
        return _executor.getPipelineContainer(_session, _pipelineId);
    }

    @Override
    protected void placementFailed(String containerOid, Throwable cause) throws PlacementException
    {
        throw PlacementException.CANNOT_INSERT_IN_PIPELINE(ObjectivityUtilities.getOidFromLong(_pipelineId).getString(), containerOid, cause);
    }

    @Override
    protected void checkLockedState(PersistentPipelineContainer container)
    {
        logger.debug("Checking l-state of pipeline container {}", ObjectivityUtilities.getOidForObject(container).getString());
        if(container.getTaskCount() == 0)
        {
            logger.debug("Failed l-state of pipeline container {}", ObjectivityUtilities.getOidForObject(container).getString());
            placementFailed(ObjectivityUtilities.getOidForObject(container).getString(), new Exception("Replacing pipeline container reference with zero task count."));
        }        
    }
    
    @Override
    protected void placeObject(PersistentPipelineContainer container, ooObj obj) 
    {
        if(container.getTaskCount() < container.getTaskLimit()) {
            // place the object in the pipeline container and count it
            obj.persist(new PlacementConditions(null, container));
            container.taskInserted();
        }
        else {
            throwFullContainer();
        }
    }

    @Override
    protected String getGroupName() 
    {
        return "PL:" + _pipelineId;
    }
}
