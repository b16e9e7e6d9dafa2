/*
 * Stores vertices and edges in the Objectivity store and routes placement tasks. The constructor
 * builds two edge placers (direct and pipelined) and two task processors (transient and pipeline
 * client) once. setPolicies then picks the active one of each, along with placement conditions,
 * edge storage layout and the open-objects flag. Store and remove calls go through the native
 * binding of the shared ObjectivityContext and turn Objectivity exceptions into StorageException.
 * Transaction callbacks reach the transient task manager only while it is the active processor.
 * The pipeline methods pass straight through to the task executor.
 */
package com.solnevia.impl.plugins.pbp;

import com.solnevia.Edge;
import com.solnevia.EdgeKind;
import com.solnevia.GraphDatabase;
import com.solnevia.StorageException;
import com.solnevia.Vertex;
import com.solnevia.VertexHandle;
import com.solnevia.impl.EdgeStorageOption;
import com.solnevia.impl.GraphSessionData;
import com.solnevia.impl.ObjectivityEdge;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.ObjectivityVertex;
import com.solnevia.impl.plugins.PlacementWorker;
import com.solnevia.impl.plugins.pbp.config.StoragePreference;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineClientManager;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineEdgePlacer;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineHandle;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineMonitorReport;
import com.solnevia.impl.plugins.pbp.tasking.TaskExecutor;
import com.solnevia.impl.util.ObjectivityContext;
import com.solnevia.policies.DataPolicy;
import com.solnevia.policies.EdgePipeliningPolicy;
import com.solnevia.policies.PlacementConditionsPolicy;
import com.solnevia.policies.PolicyChain;
import com.solnevia.policies.PreloadCacheForHandlesPolicy;
import com.solnevia.policies.TaskPipeliningPolicy;
import com.solnevia.policies.impl.EdgeDetailsPolicy;
import com.solnevia.tasking.CustomTask;
import com.solnevia.tasking.EdgeRepresentation;
import com.solnevia.tasking.VertexRepresentation;
import com.objy.db.DeadlockException;
import com.objy.db.FetchCompletedWithErrors;
import com.objy.db.LockNotGrantedException;
import com.objy.db.ObjectAlreadyPersistentException;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.Iterator;
import com.objy.db.app.PlacementConditions;
import com.objy.db.app.Session;
import com.objy.db.internal.Query;
import com.objy.pm.IGBinding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PBPWorker implements PlacementWorker
{
    private static final Logger logger = LoggerFactory.getLogger(PBPWorker.class);
    
    /**
     * Built once in the constructor; setPolicies only switches _edgePlacer between this and the
     * pipelined placer.
     */
    private DirectEdgePlacer _directEdgePlacer = null;
    private PipelineEdgePlacer _pipelineEdgePlacer = null;
    /**
     * Active edge placer, always one of the two fields above once the constructor has finished;
     * every StoreEdge overload goes through it.
     */
    private EdgePlacer _edgePlacer = null;
    private TaskExecutor _executor = null;
    private ObjectivityContext _objyContext = null;
    /**
     * When null, vertices persist with default placement; when set from a
     * PlacementConditionsPolicy, it is used for vertices and also passed to the edge placer.
     */
    private PlacementConditions _placementConditions = null;
    /**
     * Its ordinal is sent to the native binding when a vertex connector is initialised, and the
     * enum itself goes to the edge placer.
     */
    private EdgeStorageOption _edgeStorage = null;
    private boolean _preCreateEdgeChunks;
    /**
     * Copied onto the native binding on every getNativeBinding call, so a policy change applies to
     * the next call.
     */
    private boolean _openObjectsFlag;
    private TransientTaskManager _transientTaskProcessor = null;
    private PipelineClientManager _pipelineTaskProcessor = null;
    /**
     * Active task processor, either _transientTaskProcessor or _pipelineTaskProcessor; submitTask
     * and both represent overloads use it.
     */
    private TaskProcessor _taskProcessor = null;
    
    public PBPWorker(Session session, TaskExecutor exec, GraphDatabase db) throws StorageException
    {
        _executor = exec;
        _objyContext = new ObjectivityContext(session);
        
        _transientTaskProcessor = new TransientTaskManager();
        _pipelineTaskProcessor = new PipelineClientManager(_executor);
        
        _directEdgePlacer = new DirectEdgePlacer(_objyContext);
        _pipelineEdgePlacer = new PipelineEdgePlacer(_pipelineTaskProcessor);
        
        // Installs the defaults (direct edge placement, transient tasks, MULTI_FIXED storage, no
        // placement conditions) so no active field is null before the first call.
        setPolicies(null);
    }
    
    @Override
    public void TransactionStarted(GraphSessionData d)
    {
        // Only the transient manager receives session data; while pipelining is active this
        // callback does nothing.
        if (_taskProcessor instanceof TransientTaskManager)
        {
            ((TransientTaskManager) _taskProcessor).setSessionData(d);
        }
    }
    
    @Override
    public void TransactionComplete()
    {
        // After a commit nothing is left; after a rollback the transient tasks are dropped, so
        // the next commit does not apply them.
        if (_taskProcessor instanceof TransientTaskManager)
        {
            ((TransientTaskManager) _taskProcessor).clearAllTasks();
        }
    }
    
    @Override
    public void PreCommitTransaction()
    {
        // Lets transient tasks be processed before the commit goes ahead; the pipeline processor
        // is not called here.
        if (_taskProcessor instanceof TransientTaskManager)
        {
            ((TransientTaskManager) _taskProcessor).preProcessAllTasks();
        }
    }
    
    /**
     * Each call starts again from the defaults, so any policy missing from the new chain reverts
     * to its default. Policies are applied in chain order, so a later policy of the same type
     * overwrites an earlier one. For example, two EdgeDetailsPolicy entries leave the storage
     * option of the second.
     */
    @Override
    public void setPolicies(PolicyChain policies)
    {
        // "reset" all policies
        _edgePlacer = _directEdgePlacer;
        _placementConditions = null;
        _edgeStorage = EdgeStorageOption.MULTI_FIXED;
        _preCreateEdgeChunks = false;
        _openObjectsFlag = false;
        
        // Set Task Processor with default value
        _taskProcessor = _transientTaskProcessor;
        
        // A null or empty chain keeps the defaults set above.
        if (policies != null && policies.size() > 0)
        {
            // override defaults with the policies in the chain
            for (DataPolicy policy : policies)
            {
                if (policy instanceof EdgePipeliningPolicy)
                {
                    _edgePlacer = _pipelineEdgePlacer;
                }
                else if (policy instanceof PlacementConditionsPolicy)
                {
                    PlacementConditionsPolicy plcPolicy = (PlacementConditionsPolicy)(policy);
                    // A new PlacementConditions object is built from the policy's purpose and
                    // related object instead of keeping the policy itself.
                    _placementConditions = new PlacementConditions();
                    _placementConditions.setPurpose(plcPolicy.getPurpose());
                    _placementConditions.setRelatedObject(plcPolicy.getRelatedObject());
                }
                else if (policy instanceof EdgeDetailsPolicy)
                {
                    EdgeDetailsPolicy edgePolicy = (EdgeDetailsPolicy)(policy);
                    _edgeStorage = edgePolicy.getEdgeStorageOption();
                    _preCreateEdgeChunks = edgePolicy.getPreCreateEdgeArrays();
                }
                else if (policy instanceof PreloadCacheForHandlesPolicy)
                {
                    _openObjectsFlag = true;
                }
                else if (policy instanceof TaskPipeliningPolicy)
                {
                   _taskProcessor = _pipelineTaskProcessor; 
                }
            }
        }
    }
    
    @Override
    public IGBinding getNativeBinding()
    {
        // The flag is set on the binding returned by the context each time, so it follows the
        // current policy.
        IGBinding result = _objyContext.getNativeBinding();
        result.setOpenObjects(_openObjectsFlag);
        return result;
    }
    
    @Override
    public void StoreVertex(ObjectivityVertex vertex) throws StorageException
    {
        // Order matters: persist creates the persistor whose type number and connection id feed
        // the connector initialisation, and vertex.initialize runs only after that connector
        // exists.
        try
        {
            if (null == _placementConditions)
            {
                vertex.persist();
            }
            else
            {
                vertex.persist(_placementConditions);
            }
            
            long typeNo = vertex.getPersistor().getTypeNumber();
            // Passes the enum ordinal, so reordering the EdgeStorageOption constants would change
            // the value the native layer receives.
            getNativeBinding().initializeVertexConnector(vertex.getPersistor().connectionId(), typeNo, _preCreateEdgeChunks, _edgeStorage.ordinal());

            vertex.initialize();
        }
        catch (DeadlockException de)
        {
            logger.debug("Deadlock occurred in StoreVertex - {}", de.getOID());
            throw StorageException.TRANSACTION_DEADLOCK(de);
        }
        catch (LockNotGrantedException le)
        {
            logger.debug("Lock not granted occurred in StoreVertex - {}", le.getOID());
            throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(le);
        }
        catch (ObjectAlreadyPersistentException oae)
        {
            logger.debug("Already persistent occurred in StoreVertex - {}", oae.getMessage());
            throw StorageException.ELEMENT_ALREADY_PERSISTENT(oae);
        }
        catch (FetchCompletedWithErrors fe)
        {
            logger.debug("FetchCompletedWithErrors occurred in StoreVertex - {}", fe.getMessage());
            // Each fetch error is logged one by one before the whole failure is wrapped as
            // FETCH_ERROR.
            for (Object obj : fe.errors())
            {
                logger.debug("Fetch error - {}", obj);
            }

            throw StorageException.FETCH_ERROR(fe);
        }
        catch (Exception e)
        {
            logger.debug("General exception in StoreVertex - {}", e.getMessage());
            throw StorageException.TRANSACTION_GENERAL(e);
        }
    }
    
    @Override
    public void RemoveVertex(long vertexId) throws StorageException
    {
        // Removal is done by the native binding from the long connector id alone; no
        // ObjectivityVertex object is needed.
        try
        {
            getNativeBinding().removeVertex(vertexId);
        }
        catch (DeadlockException de)
        {
            logger.debug("Deadlock occurred in RemoveVertex - {}", de.getOID());
            logger.debug(ObjectivityUtilities.formatObjyRuntimeException(de));
            throw StorageException.TRANSACTION_DEADLOCK(de);
        }
        catch (LockNotGrantedException le)
        {
            logger.debug("Lock not granted occurred in RemoveVertex - {}", le.getOID());
            logger.debug(ObjectivityUtilities.formatObjyRuntimeException(le));
            throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(le);
        }
        catch (FetchCompletedWithErrors fe)
        {
            logger.debug("FetchCompletedWithErrors occurred in RemoveVertex - {}", fe.getMessage());
            logger.debug(ObjectivityUtilities.formatObjyRuntimeException(fe));
            
            throw StorageException.FETCH_ERROR(fe);
        }
        catch(ObjyRuntimeException objyRuntime)
        {
            // Turns the long id back into an oid so the log shows the readable form.
            logger.info("Removing vertex with connector oid {}.", ObjectivityUtilities.getOidFromLong(vertexId).getString());
            logger.debug(ObjectivityUtilities.formatObjyRuntimeException(objyRuntime));
            
            throw StorageException.FETCH_ERROR(objyRuntime);
        }
        catch (Exception e)
        {
            logger.debug("General exception in RemoveVertex - {}", e.getMessage());
            throw StorageException.TRANSACTION_GENERAL(e);
        }
    }
    
    @Override
    public void StoreEdge(ObjectivityEdge edge, ObjectivityVertex source, ObjectivityVertex target, short edgeType, EdgeKind type) throws StorageException
    {
        // This overload takes ids from the vertex objects and, unlike the connector-id overload,
        // does not check them for zero.
        _edgePlacer.placeEdge(edge, source.getId(), target.getId(), edgeType, type, _edgeStorage, _placementConditions);
    }
 
    @Override
    public void StoreEdge(ObjectivityEdge edge, VertexHandle sourceHandle, VertexHandle targetHandle, short edgeType, EdgeKind type)
            throws StorageException 
    {
        // Goes through the long-id overload so the zero-endpoint check applies to handles as well.
        StoreEdge(edge, sourceHandle.getId(), targetHandle.getId(), edgeType, type);
    }
            
    @Override
    public void StoreEdge(ObjectivityEdge edge, long sourceConId, long targetConId, short edgeType, EdgeKind type) throws StorageException
    {
        // A zero connector id is rejected before the placer is reached; for example source 0 and
        // target 42 throw INVALID_ENDPOINT_EXCEPTION(0, 42).
        if (sourceConId==0 || targetConId==0)
        {
            throw StorageException.INVALID_ENDPOINT_EXCEPTION(sourceConId, targetConId);
        }
        _edgePlacer.placeEdge(edge, sourceConId, targetConId, edgeType, type, _edgeStorage, _placementConditions);
    }

    @Override
    public void RemoveEdge(long edgeId) throws StorageException
    {
        // Errors map to the same StorageException kinds as RemoveVertex, but no oid is logged for
        // the general Objectivity error.
        try
        {
            getNativeBinding().removeEdge(edgeId);
        }
        catch (DeadlockException de)
        {
            logger.debug("Deadlock occurred in RemoveEdge - {}", de.getOID());
            logger.debug(ObjectivityUtilities.formatObjyRuntimeException(de));
            throw StorageException.TRANSACTION_DEADLOCK(de);
        }
        catch (LockNotGrantedException le)
        {
            logger.debug("Lock not granted occurred in RemoveEdge - {}", le.getOID());
            logger.debug(ObjectivityUtilities.formatObjyRuntimeException(le));
            throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(le);
        }
        catch (FetchCompletedWithErrors fe)
        {
            logger.debug("FetchCompletedWithErrors occurred in RemoveEdge - {}", fe.getMessage());
            logger.debug(ObjectivityUtilities.formatObjyRuntimeException(fe));
            
            throw StorageException.FETCH_ERROR(fe);
        }
        catch(ObjyRuntimeException objyRuntime)
        {
            logger.debug(ObjectivityUtilities.formatObjyRuntimeException(objyRuntime));
            
            throw StorageException.FETCH_ERROR(objyRuntime);
        }
        catch (Exception e)
        {
            logger.debug("General exception in RemoveEdge - {}", e.getMessage());
            throw StorageException.TRANSACTION_GENERAL(e);
        }
        
    }
    
    @Override
    public void Clear()
    {
        Iterator iter = null;
        try
        {
            // Runs a query over every ObjectivityVertex instance and removes each one through the
            // binding by its id.
            iter = new Query(ObjectivityVertex.class.getName()).execute();
            while (iter.hasNext())
            {
                ObjectivityVertex v = (ObjectivityVertex) iter.next();
                getNativeBinding().removeVertex(v.getId());
            }
        }
        finally
        {
            // The iterator is closed even when a removal throws; exceptions here are not turned
            // into StorageException.
            if (iter != null && iter.isOpen())
            {
                iter.close();
            }
        }
    }

    @Override
    public void submitTask(CustomTask task)
    {
        // The processor is marked as having a task before the task is handed over; both represent
        // overloads follow the same order.
        _taskProcessor.setTaskAdded();
        _taskProcessor.submitTask(task);        
    }

    @Override
    public void represent(VertexRepresentation representation)
    {
        _taskProcessor.setTaskAdded();
        _taskProcessor.represent(representation);
    }

    @Override
    public void represent(VertexRepresentation start, EdgeRepresentation path, VertexRepresentation end) 
    {
        _taskProcessor.setTaskAdded();
        _taskProcessor.represent(start, path, end);
    }

    public PipelineClientManager getPipelineManager()
    {
        return _pipelineTaskProcessor;
    }
    
    /**
     * Fetch queued pipeline tasks
     * @param name - Group Name 
     * @param p - Storage Preference
     * @param current - Current Pipeline Identifier
     * @param concurrentLimit - Total Concurrency limit for pipelines
     * @param maxRequested - Max tasks to request in one pull
     * @return Pipeline with tasks (can be empty)
     */
    public PipelineHandle getPipelineWork(String name, StoragePreference p, PipelineHandle current, int concurrentLimit, int maxRequested) throws PlacementException
    {
        // Runs with this worker's session, unlike completedPipelineWork and
        // reportProfilingStatistics, which pass null.
        return _executor.getPipelineWork(_objyContext.getSession(), name, p, current, concurrentLimit, maxRequested);
    }
    
    /**
     * Provided by pipeline elements once pull and processing is complete.
     * @param name - Group Name
     * @param container - The processed pipeline container from the previous fetch
     */
    public void completedPipelineWork(String name, PipelineHandle container) throws PlacementException
    {
        // Passed without a session
        _executor.completedPipelineWork(null, name, container);
    }

    /**
     * Fetch information on all pipes in a group
     * @param name - Group Name 
     * @param containerSize - Container size
     * @param laneCapacity - Lane capacity
     * @param containerCount - Container count
     * @param details - Whether to include details in the report
     * @return Report on pipeline status
     */
    public PipelineMonitorReport monitorPipelines(String name, int containerSize, int laneCapacity, int containerCount, boolean details) throws PlacementException
    {
        return _executor.monitorPipelines(_objyContext.getSession(), name, containerSize, laneCapacity, containerCount, details);
    }
    
    /**
     * Persist profiling statistics from a task 
     * @param name - Storage Group
     * @param timeInQueue - How long the task took to be executed
     * @param operation - Operation
     * @param space - Space
     * @param model - Model
     */
    public void reportProfilingStatistics(String name, long timeInQueue, String operation, String space, String model)
    {
        // Passes a null session to the executor.
        _executor.reportProfilingStatistics(null, name, timeInQueue, operation, space, model);
    }
    
    @Override
    public Iterable<Vertex> GetVertexObjects(final String name)
    {
        // The Query is built once; each call to iterator() executes it again, so iterating twice
        // runs two queries and can see different results.
        final Query q = new Query(name);
        
        return new Iterable<Vertex>()
        {
            @Override
            public java.util.Iterator<Vertex> iterator() {
                // Unchecked cast of the query result to a Vertex iterator.
                return (java.util.Iterator<Vertex>)q.execute();
            }
        };
    }

    @Override
    public Iterable<Edge> GetEdgeObjects(final String name) 
    {
        final Query q = new Query(name);
        return new Iterable<Edge>()
        {
            @Override
            public java.util.Iterator<Edge> iterator() {
                // Same pattern as GetVertexObjects: the query runs on each iterator() call, and
                // the result is cast to an Edge iterator.
                return (java.util.Iterator<Edge>)q.execute();
            }
        };
    }
}
