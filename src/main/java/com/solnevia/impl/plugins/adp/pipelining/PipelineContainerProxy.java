package com.solnevia.impl.plugins.adp.pipelining;

import com.solnevia.impl.plugins.adp.ContainerProxy;
import com.solnevia.impl.plugins.adp.PipelineContainer;
import com.solnevia.impl.plugins.adp.PipelineContainerHandle;
import com.solnevia.impl.plugins.adp.PlacementException;
import com.solnevia.impl.plugins.adp.tasking.TaskExecutor;
import com.objy.db.app.Session;
import com.objy.db.app.ooObj;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a container proxy that places pipeline tasks into the
 * containers of a single pipeline, moving to a new container when the
 * current one is full or locked.
 */
public class PipelineContainerProxy extends ContainerProxy<PipelineContainerHandle, PipelineContainer>
{
    private static final Logger logger = LoggerFactory.getLogger(PipelineContainerProxy.class);
    private long _pipelineId = 0;
    private TaskExecutor _executor = null;
    /**
     * Kept for the executor calls that fetch or replace this pipeline's containers.
     */
    private Session _session = null;
    
    /** Constructs a new container proxy needed to appropriately handle placement.
     * 
     * @param pipelineId The pipeline whose containers are used.
     * @param sess The session used for placement.
     * @param executor The executor providing the pipeline containers.
     */
    public PipelineContainerProxy(long pipelineId, Session sess, TaskExecutor executor)
    {
        super(sess);
        _session = sess;
        _pipelineId = pipelineId;
        _executor = executor;
    }

    @Override
    protected PipelineContainerHandle replaceFullContainer(PipelineContainerHandle pch) throws PlacementException
    {
        logger.debug("Replacing full container for {} pipeline", _pipelineId);
        // The full handle is passed so the executor can replace that specific container.
        return _executor.replaceFullPipelineContainer(_session, pch);
    }

    @Override
    protected PipelineContainerHandle replaceLockedContainer(PipelineContainerHandle pch) throws PlacementException
    {
        logger.debug("Replacing locked container for {} pipeline", _pipelineId);
        // A locked container is not passed on; any container of this pipeline is requested again.
        return _executor.getPipelineContainer(_session, _pipelineId);
    }

    @Override
    protected PipelineContainerHandle getInitialHandle() throws PlacementException
    {
        return _executor.getPipelineContainer(_session, _pipelineId);
    }

    @Override
    protected void placementFailed(String message, Throwable t) throws PlacementException
    {
        // Always throws, wrapping the cause with this pipeline's ID.
        throw PlacementException.CANNOT_INSERT_IN_PIPELINE(_pipelineId, message, t);
    }

    @Override
    protected void placeObject(PipelineContainer cont, ooObj targetObject)
    {
        // The count is checked before clustering, so a container holds at most getTaskLimit()
        // tasks.
        if (cont.getTaskCount() < cont.getTaskLimit())
        {
            cont.cluster(targetObject, this);
            // Counted only after cluster returns, so a failed cluster is not counted.
            cont.taskInserted();
        }
        else 
        {
            // A full container is reported without clustering the object into it.
            throwFullContainer();
        }
    }

    @Override
    protected String getGroupName()
    {
        // For example, pipeline 42 gives the group name "PL:42".
        return "PL:" + _pipelineId;
    }
}
