/*
 * Keeps every vertex, edge and connector in one named database split into three named containers.
 * configurePlacement creates that database and its containers when they are missing, and each
 * session's worker then looks the containers up once in a short transaction. StoreVertex clusters
 * a vertex together with its own new connector, and StoreEdge clusters an edge and records it on
 * the connectors of both endpoints. The container handles fetched by the worker constructor are
 * what the store methods write into, so configurePlacement must have created the database before
 * any worker is built.
 */
package com.solnevia.impl.plugins;

import com.solnevia.Edge;
import com.solnevia.EdgeKind;
import com.solnevia.GraphDatabase;
import com.solnevia.InvalidOperationException;
import com.solnevia.StorageException;
import com.solnevia.Vertex;
import com.solnevia.VertexHandle;
import com.solnevia.impl.GraphProperties;
import com.solnevia.impl.GraphSessionData;
import com.solnevia.impl.ObjectivityConnector;
import com.solnevia.impl.ObjectivityEdge;
import com.solnevia.impl.ObjectivityVertex;
import com.solnevia.policies.PolicyChain;
import com.solnevia.tasking.CustomTask;
import com.solnevia.tasking.EdgeRepresentation;
import com.solnevia.tasking.VertexRepresentation;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.Session;
import com.objy.db.app.ooFDObj;
import com.objy.db.app.storage.ClusterStrategy;
import com.objy.db.app.storage.ooContObj;
import com.objy.db.app.storage.ooDBObj;
import com.objy.pm.IGBinding;

import java.util.ArrayList;

public class SingleDatabasePlacement extends PlacementBase<SingleDatabasePlacement.SingleDatabaseWorker> {

    private static final String VERSION = "1.0";

    /**
     * These names are shared by configurePlacement, which creates the database and containers, and
     * the worker constructor, which looks them up, so renaming one side alone breaks lookups
     * against a database that already exists.
     */
    private static final String DATABASE_NAME = "SolneVia-SDP";

    private static final String VERTEX_CONTAINER_NAME = "Vertex-SDP";

    private static final String EDGE_CONTAINER_NAME = "Edge-SDP";

    private static final String CONNECTOR_CONTAINER_NAME = "Connector-SDP";
    
    /**
     * Passed as the initial size argument of each addContainer call in configurePlacement.
     */
    private static final int INITIAL_CONT_SIZE = 10;
    
    /**
     * Passed as the growth argument of each addContainer call in configurePlacement.
     */
    private static final int CONT_GROWTH = 50;

    
    /**
     * One worker is built per session by createWorkerForSession; it holds container handles looked
     * up once and reused by every later store call.
     */
    class SingleDatabaseWorker implements PlacementWorker {

        private ooContObj _vertexCont = null;

        private ooContObj _edgeCont = null;

        private ooContObj _connectorCont = null;
        
        public SingleDatabaseWorker(Session currentSession) throws StorageException {
            
            try {
                // Set the clustering strategy
                ClusterStrategy clusterStrategy = new ClusterStrategy();
                clusterStrategy.setContainerPageLimit(0);
                clusterStrategy.setPriorityBits(30);
                // The strategy is installed before begin so that it is already in force for all
                // clustering done through this session.
                currentSession.setClusterStrategy(clusterStrategy);
                
                // The lookups below need an open transaction, which is committed straight after so
                // the constructor leaves the session idle.
                currentSession.begin();
                
                // Get the container pointers.
                ooDBObj db = currentSession.getFD().lookupDB(DATABASE_NAME);
                _vertexCont = db.lookupContainer(VERTEX_CONTAINER_NAME);
                _edgeCont = db.lookupContainer(EDGE_CONTAINER_NAME);
                _connectorCont = db.lookupContainer(CONNECTOR_CONTAINER_NAME);

                currentSession.commit();
            } catch (ObjyRuntimeException ore) {
                // Aborts only when a transaction is open, since a failure inside begin itself may
                // leave none, then wraps the error as a placement creation failure.
                if (currentSession.isOpen()) {
                    currentSession.abort();
                }

                throw StorageException.ERROR_CREATING_PLACEMENT(ore);
            }
            
        }
        
        @Override
        public void TransactionStarted(GraphSessionData sessionData) {
        }

        @Override
        public void TransactionComplete() {
        }

        @Override
        public void Clear() {
            throw InvalidOperationException.NOT_IMPLEMENTED();
        }

        @Override
        public void PreCommitTransaction() {
        }
        
        @Override
        public void setPolicies(PolicyChain policyDefinitions) {
            // A null or empty chain is accepted silently; only a chain with at least one policy is
            // rejected.
            if (policyDefinitions != null && policyDefinitions.size() > 0) {
                throw InvalidOperationException.NOT_IMPLEMENTED();
            }
        }

        @Override
        public void StoreVertex(ObjectivityVertex newVertex) throws StorageException {
            // Cluster the Vertex in the new Database.
            _vertexCont.cluster(newVertex);
            
            // Now create our singleton connector for this vertex.
            ObjectivityConnector newConnector = new ObjectivityConnector();
            _connectorCont.cluster(newConnector);

            // Finally hook things up.
            newVertex.initialize(newConnector);
            // Each vertex gets exactly one connector here, and StoreEdge reaches it later through
            // getConnector.
            newConnector.initialize(newVertex);            
        }

        @Override
        public void StoreEdge(ObjectivityEdge newEdge, VertexHandle startVertexHandle, VertexHandle endVertexHandle,
                short relationshipType, EdgeKind direction) throws StorageException {
            throw InvalidOperationException.NOT_IMPLEMENTED();
        }
        
        @Override
        public void StoreEdge(ObjectivityEdge newEdge, long startVertexId, long endVertexId,
                short relationShipType, EdgeKind direction) throws StorageException {
            throw InvalidOperationException.NOT_IMPLEMENTED();
        }
        
        @Override
        public void StoreEdge(ObjectivityEdge newEdge, ObjectivityVertex startVertex, ObjectivityVertex endVertex,
                short relationshipType, EdgeKind direction) throws StorageException {

            // Create our edge.
            _edgeCont.cluster(newEdge);
            
            ObjectivityConnector startConnector = startVertex.getConnector();
            ObjectivityConnector endConnector = endVertex.getConnector();
            
            // The edge learns both endpoint connectors first, then each connector records the
            // other end, the edge and the relationship type.
            newEdge.initialize(startConnector, endConnector);
            startConnector.connect(endConnector, newEdge, relationshipType, direction);
            // The end connector gets the reversed direction, so each side sees the edge from its
            // own point of view: a direction given for the start vertex is stored as its opposite
            // at the end vertex.
            endConnector.connect(startConnector, newEdge, relationshipType, direction.opposite());            
        }

        public void RemoveVertex(long vertexId) throws StorageException {
            throw InvalidOperationException.NOT_IMPLEMENTED();
        }

        public void RemoveEdge(long edgeId) throws StorageException {
            throw InvalidOperationException.NOT_IMPLEMENTED();
        }
        
        /**
         * Returns null instead of an empty collection, so callers must check for null before
         * iterating.
         */
        @Override
        public Iterable<Vertex> GetVertexObjects(String name) {
            // No need to cache the only database.
            return null;
        }

        @Override
        public Iterable<Edge> GetEdgeObjects(String name) {
            // No need to cache the only database.
            return null;
        }

        /**
         * Always a one-element list holding the single vertex container found by the constructor;
         * GetEdgeContainers does the same for edges.
         */
        public Iterable<ooContObj> GetVertexContainers() {
            ArrayList<ooContObj> contList = new ArrayList<ooContObj>(1);
            contList.add(_vertexCont);

            return contList;
        }

        public Iterable<ooContObj> GetEdgeContainers() {
            ArrayList<ooContObj> contList = new ArrayList<ooContObj>(1);
            contList.add(_edgeCont);

            return contList;            
        }

        @Override
        public void represent(VertexRepresentation representation) {
            throw InvalidOperationException.NOT_IMPLEMENTED();
        }

        @Override
        public void represent(VertexRepresentation sourceRepresentation,
                EdgeRepresentation edgeRepresentation,
                VertexRepresentation targetRepresentation) {
            throw InvalidOperationException.NOT_IMPLEMENTED();
        }

        @Override
        public void submitTask(CustomTask task) {
            throw InvalidOperationException.NOT_IMPLEMENTED();
        }
        
        @Override
        public IGBinding getNativeBinding() {
            throw InvalidOperationException.NOT_IMPLEMENTED();
        }
        
    }
    
    @Override
    protected SingleDatabaseWorker createWorkerForSession(Session session, GraphDatabase graphDb) throws StorageException {
        return new SingleDatabaseWorker(session);
    }
    
    @Override
    protected void configurePlacement(GraphProperties graphConfig) {
        // Relies on Session.getCurrent, so the caller must have a current session with an open
        // transaction for the database and containers to be created.
        Session currentSession = Session.getCurrent();
        ooFDObj fd = currentSession.getFD();
        // The hasDB guard makes repeat configuration harmless, but containers are only created
        // together with a new database, so an existing database lacking them is left as it is.
        if (!fd.hasDB(DATABASE_NAME)) {
            ooDBObj newDB = fd.newDB(DATABASE_NAME);

            newDB.addContainer(new ooContObj(), 0, 
                    VERTEX_CONTAINER_NAME, INITIAL_CONT_SIZE, CONT_GROWTH);
            newDB.addContainer(new ooContObj(), 0, 
                    EDGE_CONTAINER_NAME, INITIAL_CONT_SIZE, CONT_GROWTH);
            newDB.addContainer(new ooContObj(), 0, 
                    CONNECTOR_CONTAINER_NAME, INITIAL_CONT_SIZE, CONT_GROWTH);
        }
    }

    @Override
    protected void verifyExistingPlacement(GraphProperties graphconfig, boolean allowUpgrade) {
    }

    @Override
    protected void upgradePlacementFrom(String existingVersion, String newVersion, GraphProperties configurationData)
            throws StorageException {
        // Every upgrade request fails, passing the existing version and this class name to the
        // exception.
        throw StorageException.PLACEMENT_UPGRADE_ERROR(existingVersion, this.getClass().getName(), null);        
    }
    
    @Override
    protected String getVersion() {
        return VERSION;
    }

	@Override
	public void shutdown() {
		// Do nothing.
	}

}
