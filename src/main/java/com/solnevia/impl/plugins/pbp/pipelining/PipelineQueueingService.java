/*
 * Finds the containers that hold PipelineTask objects belonging to one pipeline and returns them
 * as a PipelineQueue. The constructor builds a query matching a task's pipeline reference against
 * a variable, and call binds that variable to the pipeline id and runs a container search. The
 * result handler adds one PipelineContainerHandle per reported container. call clears and refills
 * the same queue instance each time, so a caller holding it from an earlier call sees the new
 * contents. A lock denial is logged and the possibly partial queue is returned, while other
 * database errors are rethrown.
 */
package com.solnevia.impl.plugins.pbp.pipelining;

import com.solnevia.impl.ObjectivityUtilities;
import com.objy.db.LockNotGrantedException;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.internal.Query;
import com.objy.db.internal.QueryResultHandler;
import com.objy.pm.ooId;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineQueueingService implements Callable<PipelineQueue>
{
    private static final Logger logger = LoggerFactory.getLogger(PipelineQueueingService.class);
    
    private long _pipelineId;
    private PipelineQueue _pipelineQueue;
    private Query _query = null;

    public PipelineQueueingService(long pipelineId) 
    {
        this._pipelineId = pipelineId;  
        this._pipelineQueue = new PipelineQueue(pipelineId);
        _query = new Query(PipelineTask.class.getName(),"pipeline == $pipelineId:OID");
    }
    
    /**
     * Uses add rather than put; the queue is created without a capacity, so adds do not block.
     */
    private QueryResultHandler _handler = new QueryResultHandler()
    {
        @Override
        public boolean onQueryResult(long resultId, String resultName, ooId containerId)
        {
            _pipelineQueue.add(new PipelineContainerHandle(containerId));
            return true;
        }
    };

    @Override
    public PipelineQueue call()
    {
        try 
        {
            _pipelineQueue.clear();

            _query.setRefVarValue("pipelineId", _pipelineId);
    
            try
            {
                _query.getContainers(_handler, true, 65535);
            }
            catch (LockNotGrantedException ex)
            {
                logger.trace("Unable to collect container information for pipeline [{}] due to exception : {}.", ObjectivityUtilities.getOidFromLong(_pipelineId).getString(), ex.getMessage());
            }
        }
        catch (ObjyRuntimeException ex)
        {
            logger.debug("Exception thrown while retrieving task containers for pipeline [{}]: {}.", _pipelineId, ex.getMessage());
            if (logger.isTraceEnabled())
            {
                logger.trace(ObjectivityUtilities.formatObjyRuntimeException(ex));
            }
            throw ex;
        }
        return _pipelineQueue;
    }
}
