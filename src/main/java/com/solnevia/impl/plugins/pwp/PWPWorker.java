/*
 * Places graph vertices and edges into the database for one session, and lets callers drive the
 * pipeline task executor. The constructor wraps the session in a context shared by a direct edge
 * placer and a pipeline edge placer, then calls setPolicies(null), so edges start on the direct
 * placer with no placement conditions. setPolicies later picks which placer every StoreEdge
 * overload forwards to, and which placement conditions stored vertices and edges get. StoreVertex
 * persists the vertex, registers its connector with the native binding and initializes it, turning
 * database errors into StorageException. Removal and clearing go straight to the native binding.
 */
package com.solnevia.impl.plugins.pwp;

import com.solnevia.Edge;
import com.solnevia.EdgeKind;
import com.solnevia.InvalidOperationException;
import com.solnevia.StorageException;
import com.solnevia.Vertex;
import com.solnevia.VertexHandle;
import com.solnevia.impl.GraphSessionData;
import com.solnevia.impl.ObjectivityConnector;
import com.solnevia.impl.ObjectivityEdge;
import com.solnevia.impl.ObjectivityVertex;
import com.solnevia.impl.plugins.PlacementWorker;
import com.solnevia.impl.plugins.pwp.config.StoragePreference;
import com.solnevia.impl.plugins.pwp.pipelining.PipelineEdgePlacer;
import com.solnevia.impl.plugins.pwp.pipelining.PipelineHandle;
import com.solnevia.impl.plugins.pwp.pipelining.PipelineMonitorReport;
import com.solnevia.impl.plugins.pwp.tasking.TaskExecutor;
import com.solnevia.impl.util.ObjectivityContext;
import com.solnevia.policies.DataPolicy;
import com.solnevia.policies.EdgePipeliningPolicy;
import com.solnevia.policies.PlacementConditionsPolicy;
import com.solnevia.policies.PolicyChain;
import com.solnevia.tasking.CustomTask;
import com.solnevia.tasking.EdgeRepresentation;
import com.solnevia.tasking.VertexRepresentation;
import com.objy.db.DeadlockException;
import com.objy.db.FetchCompletedWithErrors;
import com.objy.db.LockNotGrantedException;
import com.objy.db.ObjectAlreadyPersistentException;
import com.objy.db.app.Iterator;
import com.objy.db.app.PlacementConditions;
import com.objy.db.app.Session;
import com.objy.db.internal.Query;
import com.objy.pm.IGBinding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-session placement state: setPolicies swaps the current edge placer and placement
 * conditions, and every StoreVertex and StoreEdge call reads them.
 */
public class PWPWorker implements PlacementWorker
{
    private static final Logger logger = LoggerFactory.getLogger(PWPWorker.class);

    private DirectEdgePlacer _directEdgePlacer = null;
    private PipelineEdgePlacer _pipelineEdgePlacer = null;
    /**
     * Both concrete placers are built once in the constructor; this field only ever points at one
     * of them.
     */
    private EdgePlacer _edgePlacer = null;
    private TaskExecutor _executor = null;
    private ObjectivityContext _objyContext = null;
    /**
     * Null means vertices persist with default placement and edge placers receive null conditions.
     */
    private PlacementConditions _placementConditions = null;

    /**
     * The context must exist before the two placers that share it. setPolicies(null) must run last
     * so that _edgePlacer is set before any StoreEdge call.
     */
    public PWPWorker(Session objySession, TaskExecutor pwpExecutor) throws StorageException
    {
        _executor = pwpExecutor;
        _objyContext = new ObjectivityContext(objySession);
        _directEdgePlacer = new DirectEdgePlacer(_objyContext);
        _pipelineEdgePlacer = new PipelineEdgePlacer(_executor, _objyContext);
        setPolicies(null);
    }

    @Override
    public void TransactionStarted(GraphSessionData data)
    {
    }

    @Override
    public void TransactionComplete()
    {
        // The pipeline placer's proxy locks are invalidated at the end of every transaction, even
        // when the direct placer is the active one.
        if (_pipelineEdgePlacer != null)
        {
            _pipelineEdgePlacer.invalidateProxyLocks();
        }
    }

    @Override
    public void PreCommitTransaction()
    {
    }

    @Override
    public void setPolicies(PolicyChain policies)
    {
        // Resetting to defaults first makes each call replace the previous policy set rather than
        // add to it. A chain without pipelining falls back to direct placement, and a null or
        // empty chain clears placement conditions.
        _edgePlacer = _directEdgePlacer;
        _placementConditions = null;
        if (policies != null && policies.size() > 0)
        {
            for (DataPolicy policy : policies)
            {
                // Any pipelining policy in the chain selects the pipeline placer, wherever it sits
                // in the chain.
                if (policy instanceof EdgePipeliningPolicy)
                {
                    _edgePlacer = _pipelineEdgePlacer;
                    continue;
                }

                if (policy instanceof PlacementConditionsPolicy)
                {
                    PlacementConditionsPolicy placementPolicy = (PlacementConditionsPolicy) policy;
                    // A new conditions object is built for each matching policy, so if the chain
                    // holds several placement-condition policies, the last one wins.
                    _placementConditions = new PlacementConditions();
                    _placementConditions.setPurpose(placementPolicy.getPurpose());
                    _placementConditions.setRelatedObject(placementPolicy.getRelatedObject());
                }
            }
        }
    }
    
    /**
     *  @see com.solnevia.impl.plugins.PlacementWorker#StoreVertex(com.solnevia.impl.ObjectivityVertex)
     */
    @Override
    public void StoreVertex(ObjectivityVertex vertex) throws StorageException
    {
        try
        {
            // With no placement-conditions policy, the vertex persists with default placement.
            if (_placementConditions == null)
            {
                vertex.persist();
            }
            else
            {
                vertex.persist(_placementConditions);
            }
            // The connector registration reads the persistor's type number and connection id, so
            // it only works after persist. initialize runs after the connector is registered.
            long classNumber = vertex.getPersistor().getTypeNumber();
            _objyContext.getNativeBinding().initializeVertexConnector(
                        vertex.getPersistor().connectionId(), // primary ID
                        classNumber, // class number
                        false, // no secondary fixup
                        0 /* secondary ID*/);
            vertex.initialize();
        }
        catch (DeadlockException de)
        {
            // Each known database failure maps to its own StorageException factory, so callers can
            // tell a deadlock or a denied lock apart from other errors.
            logger.debug("Deadlock occurred in StoreVertex - {}", de.getOID());
            throw StorageException.TRANSACTION_DEADLOCK(de);
        }
        catch (LockNotGrantedException lnge)
        {
            logger.debug("Lock not granted occurred in StoreVertex - {}", lnge.getOID());
            throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(lnge);
        }
        catch (ObjectAlreadyPersistentException oape)
        {
            logger.debug("Already persistent occurred in StoreVertex - {}", oape.getMessage());
            throw StorageException.ELEMENT_ALREADY_PERSISTENT(oape);
        }
        catch (FetchCompletedWithErrors fcwe)
        {
            logger.debug("FetchCompletedWithErrors occurred in StoreVertex - {}", fcwe.getMessage());
            // Each individual fetch error is logged at debug level before the single wrapping
            // exception is thrown.
            for (Object e : fcwe.errors())
            {
                logger.debug("Fetch error - {}", e);
            }
            throw StorageException.FETCH_ERROR(fcwe);
        }
        catch (Exception e)
        {
            // Any other failure from persist, the binding or initialize becomes a general
            // transaction StorageException.
            logger.debug("General exception in StoreVertex - {}", e.getMessage());
            throw StorageException.TRANSACTION_GENERAL(e);
        }
    }

    /**
     * @see com.solnevia.impl.plugins.PlacementWorker#StoreEdge(com.solnevia.impl.ObjectivityEdge, com.solnevia.impl.ObjectivityVertex, com.solnevia.impl.ObjectivityVertex, short, com.solnevia.EdgeKind)
     */
    @Override
    public void StoreEdge(ObjectivityEdge edge, ObjectivityVertex source, ObjectivityVertex target, short classNum, EdgeKind direction) throws StorageException
    {
        // The vertex objects are reduced to their ids, so the placer gets the same long-id form as
        // the id overload. The placer and conditions are whatever setPolicies last chose.
        _edgePlacer.placeEdge(edge, source.getId(), target.getId(), classNum, direction, _placementConditions);
    }

    /**
     * @see com.solnevia.impl.plugins.PlacementWorker#StoreEdge(com.solnevia.impl.ObjectivityEdge, com.solnevia.VertexHandle, com.solnevia.VertexHandle, short, com.solnevia.EdgeKind)
     */
    @Override
    public void StoreEdge(ObjectivityEdge edge, VertexHandle source, VertexHandle target, short classNum, EdgeKind direction) throws StorageException
    {
        // The handles are cast to ObjectivityConnector, so a VertexHandle of any other type fails
        // here with ClassCastException.
        _edgePlacer.placeEdge(edge, (ObjectivityConnector) source, (ObjectivityConnector) target, classNum, direction, _placementConditions);
    }

    @Override
    public void StoreEdge(ObjectivityEdge edge, long sourceVertexId, long targetVertexId, short classNum, EdgeKind direction) throws StorageException
    {
        _edgePlacer.placeEdge(edge, sourceVertexId, targetVertexId, classNum, direction, _placementConditions);
    }

    /**
     * @see com.solnevia.impl.plugins.PlacementWorker#Clear()
     */
    @Override
    public void Clear()
    {
        Iterator vertexIter = null;
        try
        {
            // Queries all persistent vertices and removes each one through the native binding by
            // id. The finally block closes the query iterator even if a removal throws.
            vertexIter = new Query(ObjectivityVertex.class.getName()).execute();
            while (vertexIter.hasNext())
            {
                Vertex v = (Vertex) vertexIter.next();
                getNativeBinding().removeVertex(v.getId());
            }
        }
        finally
        {
            if (vertexIter != null && vertexIter.isOpen())
            {
                vertexIter.close();
            }
        }
    }

    /**
     * @see com.solnevia.impl.plugins.PlacementWorker#submitTask(com.solnevia.tasking.CustomTask)
     */
    @Override
    public void submitTask(CustomTask task)
    {
        // Custom tasks and representations are not supported by this worker; each of these three
        // calls throws at once.
        throw InvalidOperationException.NOT_IMPLEMENTED();
    }

    /**
     * @see com.solnevia.impl.plugins.PlacementWorker#represent(com.solnevia.tasking.VertexRepresentation)
     */
    @Override
    public void represent(VertexRepresentation representation)
    {
        throw InvalidOperationException.NOT_IMPLEMENTED();
    }

    /**
     * @see com.solnevia.impl.plugins.PlacementWorker#represent(com.solnevia.tasking.VertexRepresentation, com.solnevia.tasking.EdgeRepresentation, com.solnevia.tasking.VertexRepresentation)
     */
    @Override
    public void represent(VertexRepresentation source, EdgeRepresentation edge, VertexRepresentation target)
    {
        throw InvalidOperationException.NOT_IMPLEMENTED();
    }

    public PipelineHandle getPipelineWork(String connectionString, StoragePreference pipelineId, long waitMilliSecs) throws PlacementException
    {
        // The pipeline calls hand off to the task executor. This one and the monitor and recover
        // calls pass this worker's session, and waitMilliSecs goes through unchanged.
        return _executor.getPipelineWork(_objyContext.getSession(), connectionString, pipelineId, waitMilliSecs);
    }

    public void completedPipelineWork(String connectionString, PipelineHandle pipelineHandle) throws PlacementException
    {
        _executor.completedPipelineWork(null, connectionString, pipelineHandle);
    }

    public PipelineMonitorReport monitorPipelines(String connectionString, int databaseId, int threshold, boolean toggleState) throws PlacementException
    {
        return _executor.monitorPipelines(_objyContext.getSession(), connectionString, databaseId, threshold, toggleState);
    }

    public void recoverPipelines(String connectionString, int databaseId) throws PlacementException
    {
        _executor.recoverPipelines(_objyContext.getSession(), connectionString, databaseId);
    }

    @Override
    public Iterable<Vertex> GetVertexObjects(String connectionString)
    {
        // The query runs when this method is called, not when iterator() is. The Iterable returns
        // that one iterator on every call, so a second loop resumes where the first stopped.
        Iterator vertexIter = new Query(connectionString).execute();

        return new Iterable<Vertex>()
        {
            @SuppressWarnings("unchecked")
            @Override
            public java.util.Iterator<Vertex> iterator()
            {
                // The cast is unchecked, so an element that is not a Vertex fails only when the
                // caller reads it.
                return (java.util.Iterator<Vertex>) vertexIter;
            }
        };
    }

    @Override
    public Iterable<Edge> GetEdgeObjects(String connectionString)
    {
        // Follows the same pattern as GetVertexObjects: one query run at once, and one shared
        // iterator.
        Iterator edgeIter = new Query(connectionString).execute();

        return new Iterable<Edge>()
        {
            @SuppressWarnings("unchecked")
            @Override
            public java.util.Iterator<Edge> iterator()
            {
                return (java.util.Iterator<Edge>) edgeIter;
            }
        };
    }

    @Override
    public IGBinding getNativeBinding()
    {
        // Every native removal in this class goes through this accessor to the shared context's
        // binding.
        return _objyContext.getNativeBinding();
    }

    @Override
    public void RemoveVertex(long vertexId) throws StorageException
    {
        // Removal skips both placers and the placement conditions entirely.
        getNativeBinding().removeVertex(vertexId);
    }

    @Override
    public void RemoveEdge(long edgeId) throws StorageException
    {
        getNativeBinding().removeEdge(edgeId);
    }
}
