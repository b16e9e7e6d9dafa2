package com.solnevia.impl;

import com.solnevia.AccessMode;
import com.solnevia.BaseEdge;
import com.solnevia.BaseVertex;
import com.solnevia.BatchQuery;
import com.solnevia.ConfigurationException;
import com.solnevia.Edge;
import com.solnevia.EdgeKind;
import com.solnevia.Element;
import com.solnevia.GraphDatabase;
import com.solnevia.InvalidOperationException;
import com.solnevia.Query;
import com.solnevia.StorageException;
import com.solnevia.Transaction;
import com.solnevia.Vertex;
import com.solnevia.VertexHandle;
import com.solnevia.impl.plugins.ComponentLoader;
import com.solnevia.impl.plugins.PlacementBase;
import com.solnevia.impl.plugins.PlacementManager;
import com.solnevia.impl.plugins.PlacementWorker;
import com.solnevia.impl.plugins.PluginManagementFactoryImpl;
import com.solnevia.impl.plugins.SessionPool;
import com.solnevia.impl.plugins.pbp.TargetFinderImpl;
import com.solnevia.impl.schema.SchemaManager;
import com.solnevia.impl.statistics.StatisticsManager;
import com.solnevia.impl.statistics.TransactionStatistics;
import com.solnevia.impl.util.IgLogListener;
import com.solnevia.indexing.IndexDescription;
import com.solnevia.indexing.IndexException;
import com.solnevia.indexing.IndexManager;
import com.solnevia.indexing.impl.IndexManagerImpl;
import com.solnevia.indexing.impl.LuceneManager;
import com.solnevia.indexing.impl.SessionIndexData;
import com.solnevia.navigation.GraphView;
import com.solnevia.navigation.impl.GraphViewImpl;
import com.solnevia.navigation.impl.PersistentGraphView;
import com.solnevia.policies.PolicyChain;
import com.solnevia.policies.impl.PersistentPolicyChain;
import com.solnevia.policies.impl.PersistentPolicyFactory;
import com.solnevia.tasking.CustomTask;
import com.solnevia.tasking.EdgeRepresentation;
import com.solnevia.tasking.VertexRepresentation;
import com.objy.db.DatabaseClosedException;
import com.objy.db.FetchCompletedWithErrors;
import com.objy.db.LockNotGrantedException;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.TransactionInProgressException;
import com.objy.db.app.Connection;
import com.objy.db.app.Iterator;
import com.objy.db.app.Session;
import com.objy.db.ooSessionDataNotFound;

import java.util.Collection;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SolneVia class is the concrete implementation of a GraphDatabase.  This class provides the top-level
 * entry point in a graph database.
 */
public final class SolneVia implements GraphDatabase {

    /**
     * Construct a new connectionManager
     *
     * To use this class, instantiate a GraphDatabase.
     *
     * @param name          Application name.
     * @param connection    The connection to use.
     * @param properties    Properties configuring this connectionManager.
     * @throws ConfigurationException   Thrown for any configuration related exceptions.
     * @throws StorageException         Thrown for any generally unexpected Objectivity exceptions.
     */
    public SolneVia(String name, Connection connection, GraphProperties properties)
            throws ConfigurationException, StorageException {
        // Set to false only as the very last step, so an exception from any step, including
        // registering the shutdown hook, makes the finally block release what was already built.
        boolean leakOnException = true;
        try {
            _connection = connection;
            _sessionData = new ThreadLocal<GraphSessionData>();

            if (false == properties.getBooleanProperty("EnableSchemaMessages", "false"))
            {
                // Schema Change messages have been disabled
                _connection.getSchemaPolicy().setVerbose(false);
            }

            if (false == properties.getBooleanProperty("EnableAutoSchemaChanges", "false"))
            {
                // Automatic Schema Changes have been disabled
                _connection.getSchemaPolicy().setChangeClassAllowed(false);
            }

            if (true == properties.getBooleanProperty("Logging.AddSessionToMain", "false")) {
                // setMainLog listener to notify the IG log that anything the uses the main log uses the listener.
                _connection.setMainLogListener(new IgLogListener());
            }

            _statsManager = new StatisticsManager();
            // Runs before any plugin or placement manager exists. If it throws, the statistics
            // manager is the only thing the finally block shuts down. It is checked again in
            // beginTransaction.
            _statsManager.checkLimit();

            String sessionPoolImplClass = properties.getProperty("SessionPool.ImplClass", DEFAULT_SESSION_POOL_PLUGIN);
            _sessionPool = ComponentLoader.loadComponent(SessionPool.class, sessionPoolImplClass, connection, properties);

            // Get the placement manager
            _placement = PlacementBase.loadPlacementManager(name, connection, properties);

            // Get the indexing configuration
            _luceneManager = new LuceneManager(properties);

            // Get the session sensitivity property...
            _sessionIndexModeSensitive = properties.getScopedProperties(INDEX_CONFIGURATION_SCOPE).getBooleanProperty(
                    KEY_INDEX_MODE_SENSITIVE, DEFAULT_INDEX_MODE_SENSITIVE);

            // The integer property is narrowed to short. Values outside -32768..32767 wrap, so
            // 40000 becomes -25536.
            _defaultEdgeWeight = (short) properties.getIntegerProperty("DefaultEdgeWeight", "0");

            String useMrow = properties.getProperty("UseMROWTransactions", "true");
            // Any value other than "true" in any letter case, for example "yes", turns this off,
            // even though the default is on.
            _useMrow = useMrow.equalsIgnoreCase("true");

            String useLockConflict = properties.getProperty("GetLockConflictInfo", "false");
            // Only "true" in any letter case enables it; any other text leaves it off.
            _getLockConflictInfo = useLockConflict.equalsIgnoreCase("true");

            _autoFlushThreshold = properties.getIntegerProperty("AutoFlushThreshold", DEFAULT_AUTOFLUSH_THRESHOLD);

            _pluginManagementFactory = new PluginManagementFactoryImpl(properties, this);
            _indexManager = new IndexManagerImpl(this);
            _policyFactory = new PersistentPolicyFactory();
            // Policies must be registered before getPolicyChain uses this factory to rebuild
            // stored chains.
            _policyFactory.registerPolicies();

            // Register our shutdown hook to close the connection
            Connection.addShutdownHook(new IGShutdownHook(this));

            leakOnException = false;
        } finally {
            // Only managers created before the failure are non-null here, because each field is
            // assigned in order. The null checks let this one block cover a failure at any step.
            if (leakOnException) {
                // Release any manager resources
                if (_pluginManagementFactory != null) {
                    _pluginManagementFactory.clear();
                }
                if (_placement != null) {
                    _placement.shutdown();
                }
                if (_statsManager != null) {
                    _statsManager.shutdown();
                }
            }
        }
    }

    /**
     * Add a vertex to the graph.
     *
     * @param vertex                The vertex to add.
     *
     * @return The vertex id of the added vertex.
     */
    @Override
    public long addVertex(final BaseVertex vertex) {
        GraphSessionData sessionData = getSessionData();
        sessionData.getPlacementWorker().StoreVertex(vertex);
        // Counted only after StoreVertex returns, so a failed store leaves the transaction
        // statistics unchanged.
        sessionData.getTransactionStatistics().addVertex();
        return vertex.getId();
    }

    /**
     * Get a vertex from the graph.
     *
     * @param vertexId                 The vertex id of the desired vertex.
     *
     * @return The desired vertex or null if not found.
     */
    @Override
    public Vertex getVertex(final long vertexId) {		
        // The handle is attached to the loaded vertex so it keeps the handle it was fetched
        // through. When nothing is found, null is returned and no handle is set.
        VertexHandleImpl vertexHandle = new VertexHandleImpl(vertexId);
        ObjectivityVertex v = (ObjectivityVertex)vertexHandle.getVertex();
        if (v != null) {
            v.setHandle(vertexHandle);
        }
        return v;
    }
    
    @Override
    public VertexHandle getVertexHandle(final long vertexId){
    	return new VertexHandleImpl(vertexId);
    }    

    /**
     * Remove a vertex.  This deletion also implicitly removes all
     * tied edges.
     *
     * @param vertex                The vertex to remove.
     */
    @Override
    public void removeVertex(final Vertex vertex) {
        removeVertexById(vertex.getId());
    }

    /**
     * Get an iterable for all vertices in the graph (of type BaseVertex). If there are no
     * vertices, the iterable will be valid but will not represent any
     * actual data.
     *
     * @return The iterable vertices of the graph.
     */
    @Override
    public Iterable<Vertex> getVertices() {
        return getVertices(BaseVertex.class.getName());
    }

    /**
     * Get an iterable for all vertices in the graph. If there are no
     * vertices, the iterable will be valid but will not represent any
     * actual data.
     *
     * @param className Searches for classes derived from the given class.
     *
     * @return The iterable vertices of the graph.
     */
    @Override
    public Iterable<Vertex> getVertices(final String className) {
        return getSessionData().getPlacementWorker().GetVertexObjects(className);
    }

    /**
     * Remove a vertex by a given id.
     *
     * @param vertexId              The vertex id of the vertex to remove.
     */
    @Override
    public void removeVertexById(final long vertexId) {
        GraphSessionData sessionData = getSessionData();
        sessionData.getPlacementWorker().RemoveVertex(vertexId);
        sessionData.getTransactionStatistics().removeVertex();
    }

    /**
     * Add an edge to the graph.
     *
     * @param edge                  The edge to add.
     * @param from                  The Vertex that is the source of the edge.
     * @param to                    The Vertex that is the destination of the edge.
     * @param type                  The edge kind to use for this edge.
     *
     * @return The edge id of the added edge.
     * @throws  InvalidOperationException   Thrown when parameters aren't valid.
     */
    @Override
    public long addEdge(final BaseEdge edge, final Vertex from, final Vertex to, final EdgeKind type)  {
        // Uses the DefaultEdgeWeight property, which is 0 unless configured.
        return addEdge(edge, from, to, type, _defaultEdgeWeight);
    }

    /**
     * Add an edge to the graph.
     *
     * @param edge                  The edge to add.
     * @param from                  The Vertex that is the source of the edge.
     * @param to                    The Vertex that is the destination of the edge.
     * @param edgeKind              The edge kind to use for this edge.
     * @param weight                The weight to apply to this edge. This value can be negative, zero and positive.
     *
     * @return The edge id of the added edge.
     * @throws  InvalidOperationException   Thrown when parameters aren't valid.
     */
    @Override
    public long addEdge(final BaseEdge edge, final Vertex from, final Vertex to, final EdgeKind edgeKind, short weight) {
        // ONEWAY is rejected before anything is stored or counted, and so are the handle and id
        // overloads below.
        if (edgeKind == EdgeKind.ONEWAY) {
            throw InvalidOperationException.ONEWAY_NOT_SUPPORTED();
        }

        // Ensure from and to vertices are persistent
        if (!((ObjectivityVertex)from).isPersistent()) {
            // Only this overload checks that both vertices are persistent. The handle and id
            // overloads pass them to the placement worker unchecked. Both arguments must be
            // ObjectivityVertex and BaseVertex instances, or the casts throw.
            throw InvalidOperationException.PARAMETER_NOT_PERSISTENT("from", null);
        }

        if (!((ObjectivityVertex)to).isPersistent()) {
            throw InvalidOperationException.PARAMETER_NOT_PERSISTENT("to", null);
        }

        GraphSessionData sessionData = getSessionData();
        sessionData.getPlacementWorker().StoreEdge(edge, (BaseVertex)from, (BaseVertex)to, weight, edgeKind);
        sessionData.getTransactionStatistics().addEdge();
        // The id is read from the stored edge object after StoreEdge, not from the caller's
        // arguments.
        return ObjectivityUtilities.getIdForObject(edge);
    }

    @Override
    public long addEdge(final BaseEdge edge, final VertexHandle from, final VertexHandle to, final EdgeKind type, short weight) {
        // Same ONEWAY rule as the Vertex overload; no persistence check is made on the handles.
        if (type == EdgeKind.ONEWAY) {
            throw InvalidOperationException.ONEWAY_NOT_SUPPORTED();
        }

        GraphSessionData sessionData = getSessionData();
        sessionData.getPlacementWorker().StoreEdge(edge, from, to, weight, type);
        sessionData.getTransactionStatistics().addEdge();
        return ObjectivityUtilities.getIdForObject(edge);
    }

    @Override
    public long addEdge(final BaseEdge edge, final long fromId, final long toId, final EdgeKind type, short weight) {
        if (type == EdgeKind.ONEWAY) {
            throw InvalidOperationException.ONEWAY_NOT_SUPPORTED();
        }

        GraphSessionData sessionData = getSessionData();
        sessionData.getPlacementWorker().StoreEdge(edge, fromId, toId, weight, type);
        sessionData.getTransactionStatistics().addEdge();
        return ObjectivityUtilities.getIdForObject(edge);
    }

    /**
     * Get an edge from the graph
     *
     * @param edgeId                The desired edge id.
     *
     * @return The desired edge or null if not found.
     */
    @Override
    public Edge getEdge(long edgeId) {
        GraphSessionData sessionData = getSessionData();
        Edge edge = null;
        try {
            // The id is turned back into an object id, and the object found is cast to Edge. An
            // object of another type raises ClassCastException, which is not caught here.
            edge = (Edge) sessionData.getSession().getFD().objectFrom(ObjectivityUtilities.getOidFromLong(edgeId));
        } catch (LockNotGrantedException e) {
            // Lock conflicts are caught ahead of the general Objectivity handler, so they are
            // rethrown instead of becoming a null result.
            logger.trace(ObjectivityUtilities.formatObjyRuntimeException(e), e);
            throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(e);
        } catch (ObjyRuntimeException e) {
            // Any other Objectivity runtime error is logged and reported as "not found" by
            // returning null.
            logger.debug("getEdge(id:{}) threw an ObjyRuntimeException : {}", edgeId, e.getMessage());
            logger.trace(ObjectivityUtilities.formatObjyRuntimeException(e), e);
            // Ignore this exception and just return null
            edge = null;
        }
        return edge;
    }

    /**
     * Remove an edge from the graph.
     *
     * @param edge                Edge to remove.
     */
    @Override
    public void removeEdge(final Edge edge) {
        // The persistor's connection id is the edge id passed on, so removal and statistics go
        // through removeEdgeById.
        removeEdgeById(((ObjectivityEdge)edge).getPersistor().connectionId());
    }

    /**
     * Remove an edge from the graph by the edge id.
     *
     * @param edgeId             Edge id to remove.
     */
    @Override
    public void removeEdgeById(final long edgeId) {
        GraphSessionData sessionData = getSessionData();
        sessionData.getPlacementWorker().RemoveEdge(edgeId);
        sessionData.getTransactionStatistics().removeEdge();
    }

    /**
     * Get an iterable for all edges in the graph (of type BaseEdge). If there are no
     * edges, the iterable will be valid but will not represent any
     * actual data.
     *
     * @return The iterable edges of the graph.
     */
    @Override
    public Iterable<Edge> getEdges() {
        return getEdges(BaseEdge.class.getName());
    }

    /**
     * Get an iterable for all edges in the graph. If there are no
     * edges, the iterable will be valid but will not represent any
     * actual data.
     *
     * @param className Searches for classes derived from the given class.
     *
     * @return The iterable edges of the graph.
     */
    @Override
    public Iterable<Edge> getEdges(final String className) {
        return getSessionData().getPlacementWorker().GetEdgeObjects(className);
    }

    /**
     * Create a query for finding Elements in the graph that match the given parameters.
     * This object is used to search for any instances of type 'className' that
     * match the 'queryStr' predicate.
     *
     * @param queryStr              The predicate applied to the elements.
     * @param className             Requests only elements of this type.
     * @param <T>                   Type used to cast the resulting Elements.
     *
     * @return A query object for iterating over the results.
     */
    @Override
    public <T extends Element> Query<T> createQuery(final String queryStr, final String className) {
        return new QueryImpl<T>(className, queryStr);
    }

    /**
     * Makes a batch query that is used to bulk-load vertex attributes for the input vertices.
     * @param vertexType                   Type of vertices.
     * @param indexName                    Name of the index to be used.
     * @param <S>                          'key' used to query the index with. Needs to be comparable.
     * @param <T>                          The Vertex Type.
     * @return BatchQuery object.
     * example to find all players where weight >230 and height>100
     * <pre>
     *  {@code
     *        .
     *        .
     *        .
     *         BatchQuery<Integer,Player> playerQuery = graph.createBatchQuery( Player.class, dbIndexName);
     *         playerQuery.where(dbIndexName, "weight", CompareOp.GREATER_THAN, 230).
     *                     and(dbIndexName, "height", CompareOp.GREATER_THAN, 200);
     *
     *         playerQuery.setBatchSize(100);
     *         playerQuery.setReturnAll(true);
     *
     *         BatchIterator<Player> pIter = playerQuery.getIterator();
     *         BaseVertex results[] = pIter.next(10);
     *         .
     *         .
     *         .
     *  }
     * </pre>
     */
    @Override
    public <S, T extends BaseVertex> BatchQuery<S, T> createBatchQuery(final Class<T> vertexType, final String indexName) {
        return new BatchQueryImpl<S, T>(vertexType, indexName);
    }

    /**
     * Remove all elements of the graph including vertices, edges,
     * named elements.
     *
     * @throws StorageException Throws a storage exception if the clear operation fails.
     */
    @Override
    public void clear() {
        // Holds the name of the index being dropped when an IndexException occurs. It stays empty
        // if the failure comes before the first drop.
        String failedIndexName = "";

        try {
            // Graph contents are cleared before the indexes are dropped. If one drop fails, the
            // indexes after it in the list remain.
            getSessionData().getPlacementWorker().Clear();

            // Remove all indexes.
            IndexManager indexManager = getIndexManager();
             IndexDescription[] indexDescriptions = getIndexManager().listAllGraphIndexes();
             // First, drop each index
             for (IndexDescription indexDescription : indexDescriptions) {
                 failedIndexName = indexDescription.getIndexName();
                 indexManager.dropGraphIndex(failedIndexName);
             }
        } catch (LockNotGrantedException e) {
            logger.debug("Lock not granted occurred in clear - {}", ObjectivityUtilities.formatLockNotGrantedException(e));
            throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(e);
        } catch (FetchCompletedWithErrors f) {
            logger.debug("FetchCompletedWithErrors occurred in clear - {}", ObjectivityUtilities.formatFetchWithErrorsException(f));
            throw StorageException.FETCH_ERROR(f);
        } catch (IndexException ie) {
            logger.debug("IndexException occurred in clear - {}", ie.getMessage());
            throw StorageException.ERROR_DROPPING_DBINDEX(failedIndexName, ie);
        } catch (Exception e) {
            logger.debug("General exception in clear - {}", e.getMessage());
            throw StorageException.TRANSACTION_GENERAL(e);
        }
    }

    /**
     * Get the graph DB type id for a type name.
     *
     * @param typeName              The type name of a class.
     * @return The database type id of a class.
     */
    @Override
    public long getTypeId(final String typeName) {
        // Called only for its check: outside a transaction this throws, even though the lookup
        // itself does not use the session data.
        getSessionData(); // ensure that session data exists, throw if not
        return SchemaManager.getTypeIdForClassName(typeName);
    }

    /**
     * Get the type name of database type id.
     *
     * @param typeId                The database type id of a class.
     * @return The typename of a class.
     */
    @Override
    public String getTypeName(final long typeId) {
        getSessionData(); // ensure that session data exists, throw if not
        return SchemaManager.getClassNameForTypeId(typeId);
    }

    /**
     * Close the SolneVia database.
     */
    @Override
    public void close() {
        // Close this manager
        try {
            // Both the check and the shutdown run under one lock, so close calls from several
            // threads shut the managers down and close the connection only once. Later calls find
            // the connection closed and do nothing.
            synchronized (connectionCloseLock) {
                if (_connection.isOpen()) {
                    // A transaction open on this thread fails the close before any manager is shut down
                    if (_sessionData.get() != null) {
                        throw InvalidOperationException.TRANSACTION_IN_PROGRESS();
                    }
                    // Close the connection and release any manager resources
                    if (_pluginManagementFactory != null) {
                        _pluginManagementFactory.clear();
                    }
                    if (_placement != null) {
                        _placement.shutdown();
                    }
                    if (_statsManager != null) {
                        _statsManager.shutdown();
                    }
                    ConnectionManager.closeConnection(_connection);
                }
            }
        } catch (DatabaseClosedException e) {
            // Nothing to do
        } catch (TransactionInProgressException tipe) {
            // Closing while a transaction is open is reported as an invalid operation, and the
            // connection is left open.
            throw InvalidOperationException.TRANSACTION_IN_PROGRESS();
        }
    }

    /**
     * An object can be associated with a name.  This finds the requested name or null if it can't be found.
     *
     * @param name                  Name of object to look for.
     * @return The desired vertex or null if not found.
     */
    @Override
    public Vertex getNamedVertex(final String name) {
        IGNames names = getSessionData().getNamedObject();

        Vertex retVal = null;

        try {
            // The named object is cast to Vertex. A name bound to another kind of object raises
            // ClassCastException.
            retVal = (Vertex)names.lookup(name);
        } catch (LockNotGrantedException e) {
            logger.trace(ObjectivityUtilities.formatObjyRuntimeException(e), e);
            throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(e);
        } catch (FetchCompletedWithErrors e) {
            logger.debug("getNamedVertex(name:{}) threw FetchCompletedWithErrors", name);
            logger.trace(ObjectivityUtilities.formatObjyRuntimeException(e), e);
            throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(e);
        } catch (ObjyRuntimeException e) {
            logger.debug("getNamedVertex(name:{}) threw an ObjyRuntimeException : {}", name, e.getMessage());
            logger.trace(ObjectivityUtilities.formatObjyRuntimeException(e), e);
            // Ignore this exception and just return null
            retVal = null;
        }

        return retVal;
    }

    /**
     * Get the list of names that has been assigned to a vertex.
     *
     * @return A list of names registered for vertices previously through nameVertex().
     */
    @Override
    public Collection<String> getNamedVertexKeys() {
        IGNames names = getSessionData().getNamedObject();
        // A HashSet, so the result has no defined order.
        Collection<String> keys = new HashSet<String>();

        try {
            // On a lock conflict or fetch error this throws. On other Objectivity runtime errors
            // it returns null rather than an empty set.
            Iterator keyIter = names.keys();

            while (keyIter.hasNext()) {
                String key =  (String)keyIter.next();
                // Keys starting with "Internal" are hidden. This covers the graph view and policy
                // maps, and also hides any vertex name a caller gives with that prefix.
                if (!key.startsWith("Internal")) {
                    keys.add(key);
                }
            }
        } catch (LockNotGrantedException e) {
            logger.trace(ObjectivityUtilities.formatObjyRuntimeException(e), e);
            throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(e);
        } catch (FetchCompletedWithErrors e) {
            logger.debug("getNamedVertexKeys() threw FetchCompletedWithErrors");
            logger.trace(ObjectivityUtilities.formatObjyRuntimeException(e), e);
            throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(e);
        } catch (ObjyRuntimeException e) {
            logger.debug("getNamedVertexKeys() threw an ObjyRuntimeException : {}", e.getMessage());
            logger.trace(ObjectivityUtilities.formatObjyRuntimeException(e), e);
            // Ignore this exception and just return null
            keys = null;
        }
        return keys;
    }

    /**
     * Associates a vertex with a name so that the name can later be used to return the object.
     *
     * @param name                  Name to assign to the given vertex.
     * @param vertex                Vertex to associate with the name.
     */
    @Override
    public void nameVertex(final String name, final BaseVertex vertex) {
        // The name is validated before the transaction check, so an invalid name fails even
        // outside a transaction.
        ObjectivityUtilities.validateMapKey(name);

        IGNames namedObjectMap = getSessionData().getNamedObject();

        // If the object isn't persistent, throw an exception
        if (!vertex.isPersistent()) {
            // Only a persistent vertex can be bound to a name. The map is left untouched
            // otherwise.
            throw InvalidOperationException.ELEMENT_NOT_PERSISTENT(null);
        }

        try {
            // Check if the object can be found by name.  If so, replace it.  If not, add it.
            if (namedObjectMap.isMember(name)) {
                namedObjectMap.replace(vertex, name);
            } else {
                namedObjectMap.add(vertex, name);
            }
        } catch (LockNotGrantedException e) {
            logger.trace(ObjectivityUtilities.formatObjyRuntimeException(e), e);
            throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(e);
        } catch (Exception e) {
            logger.debug("nameVertex(name:{}) threw an exception : {}", name, e.getMessage());
            throw StorageException.TRANSACTION_GENERAL(e);
        }
   }

    /**
     * Removes an association of a vertex with a name to allow a different name to be associated with it.
     *
     * @param name Name assigned to a vertex to remove from association.
     */
    @Override
    public void unnameVertex(final String name) {
        IGNames namedObjectMap = getSessionData().getNamedObject();

        // Removing a name that is not present does nothing.
        if (namedObjectMap.isMember(name)) {
            // Remove it
            namedObjectMap.remove(name);
        }
    }

    /**
     * Get the PluginManagementFactory.
     *
     * @return  The PluginManagementFactory
     */
    @Override
    public PluginManagementFactoryImpl getPluginManagementFactory() {
        return _pluginManagementFactory;
    }

    /**
     * Get the IndexManager.
     *
     * @return  The IndexManager
     */
    @Override
    public IndexManager getIndexManager() {
        return _indexManager;
    }

    private IGMap getGraphViewMap() {
        // The graph view map is itself a named object stored under an "Internal" key and cast to
        // IGMap.
        return (IGMap) getSessionData().getNamedObject().lookup(GRAPH_VIEW_MAP_KEY);
    }

    /**
     * Create a new GraphView for this graph database.
     *
     * @return A new GraphView, to be used to define a filtered set of allowed vertices and edges.
     */
    @Override
    public GraphView createGraphView() {
        return new GraphViewImpl(this);
    }

    /**
     * Add the GraphView to the database, so that it can be persisted.
     *
     * @param graphViewName the name to be associated with the supplied GraphView.
     *                      Names may only contain alphabetic, numeric, underscore or dash characters.
     * @param graphView the newly created GraphView object.
     */
    @Override
    public void addGraphView(String graphViewName, GraphView graphView) {
        ObjectivityUtilities.validateMapKey(graphViewName);

        // The view is persisted before the map is looked up. An existing name is rebound to the
        // newly persisted view.
        PersistentGraphView igGraphView = ((GraphViewImpl)graphView).persist();
        IGMap igGraphViewMap = getGraphViewMap();
        if (igGraphViewMap.isMember(graphViewName)) {
            igGraphViewMap.replace(igGraphView, graphViewName);
        } else {
            igGraphViewMap.add(igGraphView, graphViewName);
        }
    }

    /**
     * Returns a GraphView associated with the supplied GraphView name.
     *
     * @param graphViewName the name associated with the required GraphView object.
     * @return the requested GraphView object.
     */
    @Override
    public GraphView getGraphView(String graphViewName) {
        IGMap igGraphViewMap = getGraphViewMap();
        GraphViewImpl retval = null;

        if (igGraphViewMap.isMember(graphViewName)) {
            PersistentGraphView igGraphView = (PersistentGraphView) igGraphViewMap.lookup(graphViewName);
            // A new GraphViewImpl is built on every call. Null is returned when the name is
            // absent.
            retval = new GraphViewImpl(this, igGraphView);
        }

        return retval;
    }

    /**
     * Removes the named GraphView from the database
     *
     * @param graphViewName the name associated with the required GraphView object.
     */
    @Override
    public void removeGraphView(String graphViewName) {
        IGMap igGraphViewMap = getGraphViewMap();

        if (igGraphViewMap.isMember(graphViewName)) {
            PersistentGraphView igGraphView = (PersistentGraphView) igGraphViewMap.lookup(graphViewName);
            // Removed from the map before the object is deleted, so the map never refers to a
            // deleted view.
            igGraphViewMap.remove(graphViewName);
            igGraphView.delete();
        }
    }

    /**
     * Returns an array of Strings containing the names of all the stored GraphView objects.
     *
     * @return an array of Strings of names
     */
    @Override
    public String[] getGraphViewNames() {
        return getGraphViewMap().getStringKeys();
    }

    private IGMap getPolicyMap() {
        return (IGMap) getSessionData().getNamedObject().lookup(POLICY_MAP_KEY);
    }

    /**
     * Add the PolicyChain to the database, so that it can be persisted.
     *
     * @param policyChainName the name to be associated with the supplied PolicyChain.
     *                        Names may only contain alphabetic, numeric, underscore or dash characters.
     * @param policyChain the newly created PolicyChain object.
     */
    @Override
    public void addPolicyChain(String policyChainName, PolicyChain policyChain) {
        ObjectivityUtilities.validateMapKey(policyChainName);

        PersistentPolicyChain igPolicyChain = policyChain.persist();
        IGMap igPolicyMap = getPolicyMap();
        if (igPolicyMap.isMember(policyChainName)) {
            igPolicyMap.replace(igPolicyChain, policyChainName);
        } else {
            igPolicyMap.add(igPolicyChain, policyChainName);
        }
    }

    /**
     * Returns a PolicyChain associated with the supplied PolicyChain name.
     *
     * @param policyChainName the name associated with the required PolicyChain object.
     */
    @Override
    public PolicyChain getPolicyChain(String policyChainName) {
        IGMap igPolicyMap = getPolicyMap();
        PolicyChain retval = null;

        if (igPolicyMap.isMember(policyChainName)) {
            PersistentPolicyChain igPolicyChain = (PersistentPolicyChain) igPolicyMap.lookup(policyChainName);
            // Rebuilt through the factory whose policies were registered in the constructor. Null
            // is returned when the name is absent.
            retval = igPolicyChain.constructInstance(_policyFactory);
        }

        return retval;
    }

    /**
     * Removes the named PolicyChain from the database
     *
     * @param policyChainName the name associated with the required PolicyChain object.
     */
    @Override
    public void removePolicyChain(String policyChainName) {
        IGMap igPolicyMap = getPolicyMap();

        if (igPolicyMap.isMember(policyChainName)) {
            PersistentPolicyChain igPolicyChain = (PersistentPolicyChain) igPolicyMap.lookup(policyChainName);
            // Removed from the map before the object is deleted, so the map never refers to a
            // deleted chain.
            igPolicyMap.remove(policyChainName);
            igPolicyChain.delete();
        }
    }

    /**
     * Returns an array of Strings containing the names of all the stored PolicyChain objects.
     */
    @Override
    public String[] getPolicyChainNames() {
        return getPolicyMap().getStringKeys();
    }

    /**
     * Pre-register a set of SolneVia classes with the connection.
     * This removes the cost of implicit class registration from program output.
     */
    @Override
    public void preRegisterClass(Class<? extends Element>... classes) {
        Connection connection = getConnection();
        // A null varargs array is tolerated and registers nothing. This uses only the connection,
        // so no transaction is needed.
        if (classes != null) {
            for (Class<? extends Element> c: classes) {
                connection.registerClass(c.getName());
            }
        }
    }

    //
    // Transaction methods
    //

    /**
     * Begin read-only transaction.
     *
     * @throws  StorageException  Thrown when storage exceptions occur.
     */
    @Override
    public Transaction beginTransaction() {
        return beginTransaction(AccessMode.READ, null);
    }

    /**
     * Begin a transaction with the given access mode.
     *
     * @throws  StorageException  Thrown when storage exceptions occur.
     */
    @Override
    public Transaction beginTransaction(AccessMode accessMode) {
        return beginTransaction(accessMode, null);
    }

    /**
     * Begin a transaction with a given policy for the duration of that transaction.
     *
     * @param accessMode            The access mode for the transaction.
     * @param policyChain           The PolicyChain to be associated with the transaction.
     * @return                      The transaction started.
     * @throws  StorageException    Thrown when storage exceptions occur.
     */
    @Override
    public Transaction beginTransaction(final AccessMode accessMode, final PolicyChain policyChain) {
        // Only one transaction per thread: if this thread already holds session data, a second
        // begin fails as nested before any session is taken from the pool.
        if (_sessionData.get() != null) {
            throw StorageException.NESTED_TRANSACTION();
        }
        _statsManager.checkLimit();

        // Open a new transaction
        Session session = null;
        boolean started = false;
        try {
            session = _sessionPool.getSession();
            GraphSessionData sessionData = getOrCreateSessionData(session);
            // Policies are set on the worker before it is published to the thread, so
            // TransactionStarted sees the chain for this transaction. A null chain is passed
            // through as given.
            sessionData.getPlacementWorker().setPolicies(policyChain);
            // The thread-local is set before the transaction object is built and
            // TransactionStarted runs, so anything they call through getSessionData() already sees
            // this session.
            _sessionData.set(sessionData);
            Transaction retVal = new ObjectivityTransaction(session, sessionData, accessMode, policyChain, this, _useMrow, _getLockConflictInfo);
            sessionData.getPlacementWorker().TransactionStarted(sessionData);
            started = true;
            return retVal;
        } catch (ObjyRuntimeException oyre) {
            throw StorageException.TRANSACTION_ERROR(oyre);
        } finally {
            if (!started) {
                _sessionData.set(null);
                if (session != null) {
                    if (session.isOpen()) {
                        session.abort();
                    }
                    _sessionPool.returnSession(session);
                }
            }
        }
    }

    /**
     * Notification that a transaction is being persisted. Submits the pending transaction
     * statistics and resets them.
     *
     * @param txn   the transaction that is preparing to commit.
     */
    public void checkpointTransaction(ObjectivityTransaction txn, Session session) {
    	// These locals shadow the fields: _sessionData here is the current thread's
    	// GraphSessionData, not the ThreadLocal field.
    	GraphSessionData _sessionData = getSessionData();
        TransactionStatistics _stats = _sessionData.getTransactionStatistics();

        // Call transaction statics before commit
        if (_stats.hasDelta()) {
            _statsManager.submitTransactionStatistics(_stats);
        }
        // Reset after submitting, so a later checkpoint or endTransaction submits only changes
        // made since this one. For example, 3 vertices added before and 2 after give submissions
        // of 3 and then 2.
        _sessionData.resetTransactionStatistics();
    }

    /**
     * End a transaction.
     *
     * @param txn                   The transaction to end.
     * @throws  StorageException  Thrown when storage exceptions occur.
     */
    public void endTransaction(final ObjectivityTransaction txn, final Session session) {
        // Cleanup anything for placement manager
        GraphSessionData sessionData = getSessionData();

        // Submit transaction statistics if we are committed
        if (txn.isCommitted()) {
            // Only a committed transaction submits its counts. For an aborted one, the reset below
            // discards them.
            TransactionStatistics _stats = sessionData.getTransactionStatistics();
            if (_stats.hasDelta()) {
                _statsManager.submitTransactionStatistics(_stats);
            }
        }

        // Clean up the transaction
        sessionData.getPlacementWorker().TransactionComplete();
        sessionData.resetTransactionStatistics();
        // Cleared before the session goes back to the pool. This thread can no longer reach the
        // session once another thread may take it.
        _sessionData.set(null);

    	// Release the session
        _sessionPool.returnSession(session);
    }

    /**
     * Pre-commit the transaction
     *
     * @throws  StorageException  Thrown when storage exceptions occur.
     */
    public void preCommitTransaction() {
        getSessionData().getPlacementWorker().PreCommitTransaction();
    }

    private GraphSessionData createSessionData(Session session) {

        // These session settings are applied before the setup transaction begins and stay in
        // effect for every later transaction on this session.
        session.setIteratorSkipInternal(false);

        // If we enable the session to be index mode sensitive, go ahead and turn on index mode
        if (_sessionIndexModeSensitive) {
            session.setIndexMode(2);
        }

        // Limit the growth of the heap cache of updated objects by automatically flushing
        // updates after N changed objects.
        session.setAutoFlushThreshold(_autoFlushThreshold);

        // Make AllowUnregisterableTypes the default for the session
        session.setAllowUnregisterableTypes(true);

        //
        // Create and fetch the Session data
        //

        // Get the PlacementWorker from the pool
        PlacementWorker placementWorker = _placement.getSessionWorker(session, this);

        int originalWaitOption = session.getWaitOption();
        // The wait option is changed only for the setup transaction below, and the finally block
        // puts back the session's previous value even if begin or commit throws.
        session.setWaitOption(ObjectivityUtilities.INIT_SESSION_WAIT);

        boolean setupOpen = false;
        try {
            // The named-object map, index data and target finder are built in their own short
            // transaction, committed before the caller's transaction starts. A session taken from
            // the pool is therefore outside a transaction again when this returns.
            session.begin();
            setupOpen = true;

            // Get the IGNames from the session
            IGNames namedObjectMap = new PersistentConfiguration(session).getNamedObjectMap();
            SessionIndexData indexData = new SessionIndexData(session, _luceneManager);
            TargetFinderImpl targetFinder = new TargetFinderImpl();
            session.commit();
            setupOpen = false;

            // Create context and save in data
            GraphSessionData retVal = new GraphSessionData(session, this, placementWorker, namedObjectMap, indexData, targetFinder);
            // Stored on the session so that later getOrCreateSessionData calls for a pooled
            // session find it. The setup above then runs once per session, not once per
            // transaction.
            session.setSessionData(GRAPH_SESSION_DATA_NAME, retVal);
            return retVal;
        } finally {
            if (setupOpen && session.isOpen()) {
                session.abort();
            }
            session.setWaitOption(originalWaitOption);
        }
    }

    /**
     * Get the SessionData from the Session
     *
     * @return The SessionData.
     */
    public GraphSessionData getSessionData() {
        GraphSessionData sessionData = _sessionData.get();
        if (sessionData == null) {
            throw InvalidOperationException.NOT_IN_TRANSACTION();
        }
        return sessionData;
    }

    /**
     * Get the Connection.
     *
     * @return The Connection.
     */
    public Connection getConnection() {
        return _connection;
    }

    /**
     * Get the SessionData for a session, creating it if needed.
     *
     * @param session           Session for which the SessionData is wanted
     * @return The GraphSessionData.
     */
    public GraphSessionData getOrCreateSessionData(final Session session) {
        GraphSessionData retVal = null;

        try {
            // A missing entry is detected only through ooSessionDataNotFound. The first call for a
            // session creates and stores the data; later calls return the stored object.
            retVal = (GraphSessionData) session.getSessionData(GRAPH_SESSION_DATA_NAME);

        } catch (ooSessionDataNotFound e) {
            // Not found, create a new one
            retVal = createSessionData(session);
        }

        // Return it
        return retVal;
    }

    /**
     * Get the SessionData for a session.
     *
     * @param session           Session for which the SessionData is wanted
     * @return The GraphSessionData.
     */
    public static GraphSessionData getSessionData(final Session session) {
        // Unlike getOrCreateSessionData, this never creates the data, so it only works for a
        // session already set up by createSessionData.
        return (GraphSessionData) session.getSessionData(GRAPH_SESSION_DATA_NAME);
    }

    /////////////////////////////////////////////////////////////////////////
    // TASKING
    /////////////////////////////////////////////////////////////////////////
    
    @Override
    public void represent(VertexRepresentation aVertexRep) {
    	GraphSessionData sessionData = getSessionData();
    	sessionData.getPlacementWorker().represent(aVertexRep);
    }
    
    @Override
    public void represent(VertexRepresentation aVertexRep, EdgeRepresentation anEdgeRep, VertexRepresentation aNeighVertexRep) {
    	GraphSessionData sessionData = getSessionData();
    	sessionData.getPlacementWorker().represent(aVertexRep, anEdgeRep, aNeighVertexRep);
    }   

    @Override
    public void submitTask(CustomTask aTask) {
    	GraphSessionData sessionData = getSessionData();
    	sessionData.getPlacementWorker().submitTask(aTask);
    }

    /////////////////////////////////////////////////////////////////////////
    // PRIVATE DATA
    /////////////////////////////////////////////////////////////////////////

    /** The SessionData for the current thread. */
    ThreadLocal<GraphSessionData> _sessionData = null;

    /** The Logger for this class. */
   private static final Logger logger = LoggerFactory.getLogger(SolneVia.class);

    // PlacementManager for this graph
    private PlacementManager _placement = null;

    // SessionPool for this graph
    private SessionPool _sessionPool = null;

    /** Statistics gathering and submission */
    private StatisticsManager _statsManager = null;

    /** Lucene indexing utility */
    private LuceneManager _luceneManager = null;

    /** PluginManagementFactory for this Graph.
     */
    private PluginManagementFactoryImpl _pluginManagementFactory;

    /** PolicyFactory for this Graph
     */
    private PersistentPolicyFactory _policyFactory;

    /**
     * Index Manager
     */
    private IndexManagerImpl _indexManager;

    /** The Connection */
    private Connection _connection = null;

    private short _defaultEdgeWeight = 0;

    private boolean _useMrow = true;

    private boolean _sessionIndexModeSensitive = false;
    private int _autoFlushThreshold = 0;
    private boolean _getLockConflictInfo = false;
    
    /**
     * The one key under which GraphSessionData is stored on a Session. getOrCreateSessionData,
     * createSessionData and the static getSessionData must all use the same value.
     */
    private static final String GRAPH_SESSION_DATA_NAME = "GSD";
    
    /** Default session pool classname
     */
    public static final String DEFAULT_SESSION_POOL_PLUGIN = "com.solnevia.impl.plugins.ThreadBasedSessionPool";

    private static final String INDEX_CONFIGURATION_SCOPE = "Indexing";

    private static final String KEY_INDEX_MODE_SENSITIVE = "GraphIndexSensitive";

    private static final String DEFAULT_INDEX_MODE_SENSITIVE = "false";

    /**
     * Must keep the "Internal" prefix so getNamedVertexKeys hides this map from the list of vertex
     * names.
     */
    protected static final String GRAPH_VIEW_MAP_KEY = "InternalGraphViewMap";

    /**
     * Must keep the "Internal" prefix so getNamedVertexKeys hides this map from the list of vertex
     * names.
     */
    protected static final String POLICY_MAP_KEY = "InternalPolicyMap";

    /**
     * Kept as a string because getIntegerProperty takes its default as text.
     */
    private static final String DEFAULT_AUTOFLUSH_THRESHOLD = "1000";
    
    /**
     * Guards close so that concurrent callers shut down the connection and managers only once.
     */
    private final Object connectionCloseLock = new Object();
}
