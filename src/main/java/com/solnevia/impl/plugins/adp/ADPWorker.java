/*
 * Places graph vertices, their connectors and their edges into per-group storage containers for
 * one session. StoreVertex clusters each vertex into the vertex container, creates a connector in
 * the connector container and links the two to each other. Edges go through whichever edge placer
 * setPolicies last chose, direct or pipelined, and are attached to the connectors of their end
 * vertices. TransactionComplete must run at the end of each transaction so that every container
 * proxy takes its write lock again before it places anything in the next one. Container listing,
 * group clearing and pipeline work are handed to the task executor, always with this worker's
 * session.
 */
package com.solnevia.impl.plugins.adp;

import com.solnevia.Edge;
import com.solnevia.EdgeKind;
import com.solnevia.InvalidOperationException;
import com.solnevia.StorageException;
import com.solnevia.Vertex;
import com.solnevia.VertexHandle;
import com.solnevia.impl.DataGroups;
import com.solnevia.impl.GraphSessionData;
import com.solnevia.impl.ObjectivityConnector;
import com.solnevia.impl.ObjectivityEdge;
import com.solnevia.impl.ObjectivityVertex;
import com.solnevia.impl.plugins.PlacementWorker;
import com.solnevia.impl.plugins.adp.config.StoragePreference;
import com.solnevia.impl.plugins.adp.pipelining.PipelineEdgePlacer;
import com.solnevia.impl.plugins.adp.pipelining.PipelineMonitorReport;
import com.solnevia.impl.plugins.adp.tasking.TaskExecutor;
import com.solnevia.impl.util.IterationConvertor;
import com.solnevia.policies.DataPolicy;
import com.solnevia.policies.EdgePipeliningPolicy;
import com.solnevia.policies.PolicyChain;
import com.solnevia.tasking.CustomTask;
import com.solnevia.tasking.EdgeRepresentation;
import com.solnevia.tasking.VertexRepresentation;
import com.objy.db.DeadlockException;
import com.objy.db.FetchCompletedWithErrors;
import com.objy.db.LockNotGrantedException;
import com.objy.db.ObjectAlreadyPersistentException;
import com.objy.db.app.Session;
import com.objy.db.app.storage.ooContObj;
import com.objy.db.iapp.FetchErrorInfo;
import com.objy.pm.IGBinding;

import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ADPWorker implements PlacementWorker {

    private static final Logger logger = LoggerFactory.getLogger(ADPWorker.class);
    
    /**
     * One container proxy per data group; all three share the worker's session and executor, and
     * each keeps its own current container and lock flag.
     */
    private ADPContainer _vertexContainer = null;
    private ADPContainer _edgeContainer = null;
    private ADPContainer _connectorContainer = null;
    /**
     * Both placers are built once in the constructor, so setPolicies only switches the _edgePlacer
     * reference and never creates a placer.
     */
    private DirectEdgePlacer _directEdgePlacer = null;
    private PipelineEdgePlacer _pipelineEdgePlacer = null;
    /**
     * Placer that every StoreEdge overload uses; it is never null after construction because the
     * constructor calls setPolicies(null).
     */
    private EdgePlacer _edgePlacer = null;
    private TaskExecutor _executor = null;
    private Session _session = null;

    public ADPWorker(Session session, TaskExecutor executor) throws StorageException {
        _executor = executor;
        _session = session;
        _vertexContainer = new ADPContainer(DataGroups.VERTEX, session, executor);
        _edgeContainer = new ADPContainer(DataGroups.EDGE, session, executor);
        _connectorContainer = new ADPContainer(DataGroups.CONNECTOR, session, executor);
        _directEdgePlacer = new DirectEdgePlacer(_edgeContainer, _session);
        _pipelineEdgePlacer = new PipelineEdgePlacer(_executor, _edgeContainer, _session);
        // Make sure direct placement is set by default
        setPolicies(null);
    }
    
    @Override
    public void TransactionStarted(GraphSessionData graphSessionData) {
    }

    @Override
    public void TransactionComplete() {
        // Make sure all write locks are invalidated
        _vertexContainer.invalidateLock();
        // Only the lock flags are cleared here, not the containers, so the next transaction reuses
        // the same containers but must reclaim their write locks first.
        _edgeContainer.invalidateLock();
        _connectorContainer.invalidateLock();
        // Pipeline proxy locks are reset whether or not pipelining is the current placement mode.
        if (_pipelineEdgePlacer != null)
            _pipelineEdgePlacer.invalidateProxyLocks();
    }

    @Override
    public void PreCommitTransaction() {
    }

    
    @Override
    public void setPolicies(PolicyChain policies) {
       // Start with direct placement
       _edgePlacer = _directEdgePlacer;
       // This can change if there are other policies specified to affect that operation.
       if (policies != null && policies.size() > 0) {
           // Any EdgePipeliningPolicy anywhere in the chain selects pipelining, and later policies
           // never switch it back; for example, a chain of [other, EdgePipeliningPolicy, other]
           // gives pipelined placement, while a null or empty chain keeps direct placement.
           for (DataPolicy policy : policies) {
               if (policy instanceof EdgePipeliningPolicy)
                   _edgePlacer = _pipelineEdgePlacer;
           }
       }
    }
    
    @Override
    public void StoreVertex(ObjectivityVertex vertex) throws StorageException {
        try {
            // The vertex is clustered before the connector exists, so a failure here leaves no
            // connector behind; both objects are stored before the links between them are
            // initialized.
            _vertexContainer.cluster(vertex);
            ObjectivityConnector connector = new ObjectivityConnector();
            _connectorContainer.cluster(connector);
            vertex.initialize(connector);
            connector.initialize(vertex);
        } catch (Exception e) {
            // Every failure, database or otherwise, leaves as a StorageException; lock failures
            // log the object id, and fetch failures log each individual error before being
            // wrapped.
            if (e instanceof DeadlockException) {
                logger.debug("Deadlock occurred in StoreVertex - {}", ((DeadlockException) e).getOID());
                throw StorageException.TRANSACTION_DEADLOCK(e);
            } else if (e instanceof LockNotGrantedException) {
                logger.debug("Lock not granted occurred in StoreVertex - {}", ((LockNotGrantedException) e).getOID());
                throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(e);
            } else if (e instanceof ObjectAlreadyPersistentException) {
                logger.debug("Already persistent occurred in StoreVertex - {}", e.getMessage());
                throw StorageException.ELEMENT_ALREADY_PERSISTENT(e);
            } else if (e instanceof FetchCompletedWithErrors) {
                logger.debug("FetchCompletedWithErrors occurred in StoreVertex - {}", e.getMessage());
                for (Object err : ((FetchCompletedWithErrors) e).errors()) {
                    logger.debug("Fetch error - {}", err);
                }
                throw StorageException.FETCH_ERROR(e);
            } else {
                logger.debug("General exception in StoreVertex - {}", e.getMessage());
                throw StorageException.TRANSACTION_GENERAL(e);
            }
        }
    }

    @Override
    public void StoreEdge(ObjectivityEdge edge, ObjectivityVertex fromVertex, ObjectivityVertex toVertex, short level,
            EdgeKind kind) throws StorageException {
        try {
            // Edges hang off the connectors, not the vertices, so both vertices must already have
            // been stored through StoreVertex to have one.
            ObjectivityConnector fromConnector = fromVertex.getConnector();
            ObjectivityConnector toConnector = toVertex.getConnector();
            _edgePlacer.placeEdge(edge, fromConnector, toConnector, level, kind);
        } catch (Exception e) {
            // Unlike StoreVertex, this mapping has no already-persistent branch. With direct
            // placement the placer has already turned its failures into StorageException, and
            // those reach the final branch unchanged.
            if (e instanceof DeadlockException) {
                logger.debug("Deadlock occurred in StoreEdge - {}", ((DeadlockException) e).getOID());
                throw StorageException.TRANSACTION_DEADLOCK(e);
            } else if (e instanceof LockNotGrantedException) {
                logger.debug("Lock not granted occurred in StoreEdge - {}", ((LockNotGrantedException) e).getOID());
                throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(e);
            } else if (e instanceof FetchCompletedWithErrors) {
                logger.debug("FetchCompletedWithErrors occurred in StoreEdge - {}", e.getMessage());
                for (Object err : ((FetchCompletedWithErrors) e).errors()) {
                    logger.debug("Fetch error - {}", ((FetchErrorInfo) err).getErrorMessage());
                }
                throw StorageException.FETCH_ERROR(e);
            } else {
                // Anything else propagates unchanged
                throw e;
            }
        }
    }

    @Override
    public void StoreEdge(ObjectivityEdge edge, VertexHandle fromConnector, VertexHandle toConnector, short level,
            EdgeKind kind) throws StorageException {
        // The handles are cast straight to connectors, so a VertexHandle of any other type fails
        // with ClassCastException; failures are left to the placer's own exception handling.
        _edgePlacer.placeEdge(edge, (ObjectivityConnector) fromConnector, (ObjectivityConnector) toConnector, level, kind);
    }

    @Override
    public void StoreEdge(ObjectivityEdge edge, long fromVertexId, long toVertexId, short level, EdgeKind kind)
            throws StorageException {
        // With direct placement, the placer opens both objects by id for update and then places
        // the edge as in the connector overload.
        _edgePlacer.placeEdge(edge, fromVertexId, toVertexId, level, kind);
    }

    public Iterable<ooContObj> GetVertexContainers() {
        // Containers are listed from the executor's group records, not from the proxies in this
        // worker.
        return getContainerIteratorForGroup(DataGroups.VERTEX);
    }

    public Iterable<ooContObj> GetEdgeContainers() {
        return getContainerIteratorForGroup(DataGroups.EDGE);
    }

    @Override
    public Iterable<Vertex> GetVertexObjects(String label) {
        return null;
    }

    @Override
    public Iterable<Edge> GetEdgeObjects(String label) {
        return null;
    }

    @Override
    public void Clear() {
        try {
            // Each proxy forgets its cached container and lock, so the next cluster call asks for
            // a fresh initial container once the executor has cleared the group data below.
            _vertexContainer.invalidateContainer();
            _edgeContainer.invalidateContainer();
            _connectorContainer.invalidateContainer();
            // The group list to clear is named by the GraphData key, not passed as individual
            // group names.
            _executor.clearAllGroupData(_session, Definitions.GROUPLIST_GRAPHDATA_KEY);
        } catch (Exception e) {
            throw StorageException.TRANSACTION_GENERAL(e);
        }
    }
    
    /**
     * The handle collection is fetched once, eagerly, so a failure there becomes
     * TRANSACTION_GENERAL; each iterator() call then converts handles lazily, resolving every
     * container with this worker's session, and failures during that conversion are not wrapped
     * here.
     */
    private Iterable<ooContObj> getContainerIteratorForGroup(final String groupName) {
        try {
            final Collection containerHandles = _executor.getAllGroupContainers(_session, groupName);
            return new Iterable<ooContObj>() {

                @Override
                public Iterator<ooContObj> iterator() {
                    return new IterationConvertor<ContainerHandle, ooContObj>() {

                        @Override
                        protected ooContObj performConversion(ContainerHandle from) {
                            // Resolution is cached inside the handle, so a second iteration reuses
                            // the container objects from the first.
                            return from.getConvertedReference(_session);
                        }
                        
                    }.convert(containerHandles.iterator());
                }
                
            };
        } catch (Exception e) {
            throw StorageException.TRANSACTION_GENERAL(e);
        }
    }

    @Override
    public void submitTask(CustomTask task) {
        throw InvalidOperationException.NOT_IMPLEMENTED();
    }

    @Override
    public void represent(VertexRepresentation representation) {
        throw InvalidOperationException.NOT_IMPLEMENTED();
    }

    @Override
    public void represent(VertexRepresentation representation, EdgeRepresentation edgeRep,
            VertexRepresentation otherRepresentation) {
        throw InvalidOperationException.NOT_IMPLEMENTED();
    }

    public PipelineContainerHandle getPipelineWork(String groupName, StoragePreference preference,
            long timeout) throws PlacementException {
        // Pipeline work is leased through the executor under the worker's session; the caller must
        // hand the same handle back through completedPipelineWork for the same group.
        return _executor.getPipelineWork(_session, groupName, preference, timeout);
    }
    
    public void completedPipelineWork(String groupName, PipelineContainerHandle containerHandle) throws PlacementException {
        _executor.completedPipelineWork(_session, groupName, containerHandle);
    }
    
    public PipelineMonitorReport monitorPipelines(String groupName, int lowContainerThreshold, int highContainerThreshold,
            boolean createContainersAllowed) throws PlacementException {
        // The thresholds and the flag that allows creating containers pass through unchanged; the
        // executor builds the report.
        return _executor.monitorPipelines(_session, groupName, lowContainerThreshold,
                highContainerThreshold, createContainersAllowed);
    }

    @Override
    public IGBinding getNativeBinding() {
        throw InvalidOperationException.NOT_IMPLEMENTED();
    }

	@Override
	public void RemoveVertex(long id) throws StorageException {
		throw InvalidOperationException.NOT_IMPLEMENTED();
	}

	@Override
	public void RemoveEdge(long id) throws StorageException {
		throw InvalidOperationException.NOT_IMPLEMENTED();
		
	}
}
