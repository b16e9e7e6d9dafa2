package com.solnevia;

import com.solnevia.indexing.IndexManager;
import com.solnevia.navigation.GraphView;
import com.solnevia.plugins.PluginManagementFactory;
import com.solnevia.policies.PolicyChain;

import java.util.Collection;

/**
 * The GraphDatabase interface acts as the main entry point to most of
 * the SolneVia API. Through a GraphDatabase instance, graph elements
 * may be created and their corresponding data
 * manipulated. Application developers may also define named vertices for
 * access later on or navigate the graph through "handles" ({@link VertexHandle} and {@link EdgeHandle}).
 */
public interface GraphDatabase extends TaskManager
{
    /**
     * Adds the vertex to the graph database.
     * 
     * @param vertex to add
     * @return the Id of the new vertex
    */
    long addVertex(BaseVertex vertex);

    /**
     * @param id of the vertex to retrieve
     * @return the vertex instance with the Id <code>id</code> otherwise null
     */
    Vertex getVertex(long id);

    /** 
     * @param id of the vertex to be retrieved
     * @return the vertex handle instance with the Id <code>id</code> otherwise null
     */
    VertexHandle getVertexHandle(long id);
    
    /**
     * @return all vertices in the graph database
     */
    Iterable<Vertex> getVertices();
    
    /**
     * @param type class name of type to return instances of
     * @return all vertices of type <code>type</code>
     */
    Iterable<Vertex> getVertices(String type);
    
    /**
     * @param vertex to delete
     * @exception InvalidOperationException if vertex is <code>null</code> or not persistent
     */
    void removeVertex(Vertex vertex);
    
    /**
     * @param id of vertex to remove
     * @exception InvalidOperationException if no vertex exists with the given id.
     */
    void removeVertexById(long id);
    
    /**
     * @param edge to add as an edge between <code>origin</code> and <code>target</code>
     * @param origin vertex on the originating side of the edge
     * @param target vertex on the target side of the edge
     * @param edgeKind kind of the new edge
     * @return the Id of the new edge
     * @exception InvalidOperationException if either source or target vertices are not persistent, equivalent or edgeKind is <code>null</code>
     * @deprecated use addEdge(BaseEdge edge, Vertex origin, Vertex target, EdgeKind edgeKind, short weight)
     */
    @Deprecated
    long addEdge(BaseEdge edge, Vertex origin, Vertex target, EdgeKind edgeKind);

    /**
     * @param edge to add as an edge between <code>origin</code> and <code>target</code>
     * @param origin vertex on the originating side of the edge
     * @param target vertex on the target side of the edge
     * @param edgeKind kind of the new edge
     * @param weight of the new edge
     * @return the Id of the new edge
     * @exception InvalidOperationException if either source or target vertices are not persistent, equivalent or edgeKind is <code>null</code>
     */
    long addEdge(BaseEdge edge, Vertex origin, Vertex target, EdgeKind edgeKind, short weight);

    /**
     * @param edge to add as an edge between <code>origin</code> and <code>target</code>
     * @param origin vertex on the originating side of the edge
     * @param target vertex on the target side of the edge
     * @param edgeKind kind of the new edge
     * @param weight of the new edge
     * @return the Id of the new edge
     */
    long addEdge(BaseEdge edge, VertexHandle origin, VertexHandle target, EdgeKind edgeKind, short weight);

    /**
     * @param edge to add as an edge between <code>originId</code> and <code>targetId</code>
     * @param originId vertex on the originating side of the edge
     * @param targetId vertex on the target side of the edge
     * @param edgeKind kind of the new edge
     * @param weight of the new edge
     * @return the Id of the new edge
     */
    long addEdge(BaseEdge edge, long originId, long targetId, EdgeKind edgeKind, short weight);
    
    /**
     * @param id of the edge to retrieve
     * @return the edge instance with the Id <code>id</code> or null
     */
    Edge getEdge(long id);

    /**
     * @param edge to remove
     * @exception InvalidOperationException if the edge is <code>null</code> or not an existing edge instance.
     */
    void removeEdge(Edge edge);

    /**
     * @param id of edge to remove
     * @exception InvalidOperationException if no edge exists with the given id.
     */
    void removeEdgeById(long id);

    /**
     * @return all edges for all types in the graph database
     */
    Iterable<Edge> getEdges();

    /**
     * @param type name to get all instances of from the graph
     * @return all edges of type <code>type</code>
     */
    Iterable<Edge> getEdges(String type);
    
    /**
     * Creates a name-association between the vertex and the passed in name. Allows for
     * vertices to be retrieved later on by name. Named vertices
     * are persisted in the graph.
     * 
     * @param name to associate with the vertex
     * @param vertex to associate the name with
     */
    void nameVertex(String name, BaseVertex vertex);
    
    /**
     * @param name of the vertex instance to retrieve
     * @return the vertex instance associated with the name or null if that vertex doesn't
     * exist (or was unnamed)
     */
    Vertex getNamedVertex(String name);
    
    /**
     * @return all named vertices keys
     */
    Collection<String> getNamedVertexKeys();
    
    /**
     * Removes a vertex that has previously been named associated so that it may no longer be returned
     * by calls to <code>getNamedVertex()</code>.
     * 
     * @param name of the vertex to unname
     */
    void unnameVertex(String name);
    
    /**
     * Creates a Query instance based on a predicate string which defines 
     * the attributes the query must qualify as well as a className to which
     * resulting elements of the query must be of the instance type name
     * type or a sub-class of this type (note className may be provided as null
     * to specify no type restrictions). The query may be run using execute()
     * until close() is called.
     * 
     * @param predicate defining the query
     * @param className to restrict results on or null for no restrictions
     * @return a newly created query or null
     * @exception QueryException any failure to create the query
     */
    <T extends Element> Query<T> createQuery(String predicate, String className);
    
    /**
     * Creates a BatchQuery instance used to aggregate queries to run as a batch. The query uses the predicate string which defines
     * the attributes each query must qualify.
     * 
     * @param vertexClass the type of vertices the results will contain
     * @param predicate defining the query, null for no restrictions
     * @return a newly created BatchQuery instance or null
     */
    <S,T extends BaseVertex> BatchQuery<S, T> createBatchQuery(Class<T> vertexClass, String predicate);

    /**
     * Returns an IndexManager instance. Through the IndexManager attribute
     * indexes may be created, retrieved or destroyed.
     * 
     * @return an IndexManager instance
     */
    IndexManager getIndexManager();
    
    /**
     * Returns a PluginManagementFactory that allows for management of various system plugins
     * such as PolicyLoaders, PolicyProviders and PredicateLanguages
     * 
     * @return the plugin management factory instance
     */
    PluginManagementFactory getPluginManagementFactory();
    
    /**
     * Creates a GraphView instance with default settings.
     * 
     * A GraphView is a view on the persistent graph structure.
     * 
     * @return a GraphView instance
     */
    GraphView createGraphView();

    /**
     * Adds the specified graph view under the specified name.
     *  
     * @param name of the graph view
     * @param graphView to add
     */
    void addGraphView(String name, GraphView graphView);

    /**
     * @param name of the graph view to retrieve
     * @return the named graph view
     */
    GraphView getGraphView(String name);
    
    /**
     * @return an array containing the names of the all named graph views.
     */
    String[] getGraphViewNames();
    
    /**
     * Removes the specified graph view under the specified name.
     *  
     * @param name of the graph view
     */
    void removeGraphView(String name);

    /**
     * Adds the specified policy chain under the specified name.
     *  
     * @param name of the policy chain
     * @param policyChain to add
     */
    void addPolicyChain(String name, PolicyChain policyChain);
    
    /**
     * @return the named PolicyChain
     * @param name of chain to retrieve
     */
    PolicyChain getPolicyChain(String name);
    
    /**
     * @return an array containing the names of the all named policy chains.
     */
    String[] getPolicyChainNames();
    
    /**
     * Removes the specified named policy chain
     *  
     * @param name of the policy chain
     */
    void removePolicyChain(String name);
    
    /**
     * Pre-registers the vertex or edge classes passed in to make SolneVia aware of the types.
     * 
     * @param classes to be pre-registered
     */
    void preRegisterClass(Class<? extends Element>... classes);
    
    /**
     * Begins a transaction on the graph. Any changes to data made between
     * this point and the completion of the transaction
     * are considered to be a part of the transaction.
     * 
     * @return The new transaction.
     */
    Transaction beginTransaction();
    
    /**
     * Begins a transaction on the graph in the given access mode.
     * Other than the access mode, the rules are the same as {@link #beginTransaction()}
     * 
     * @param accessMode the access mode for this transaction
     * @see #beginTransaction()
     * @return The new transaction.
     */
    Transaction beginTransaction(AccessMode accessMode);
    
    /**
     * Begins a transaction on the graph in the given access mode with the given policy chain.
     * Other than the access mode and policy chain, the rules are the same as {@link #beginTransaction()}
     * 
     * @param accessMode the access mode for this transaction
     * @param policyChain the policy chain to be used.
     * @see #beginTransaction()
     * @return The new transaction.
     */
    Transaction beginTransaction(AccessMode accessMode, PolicyChain policyChain);
    
    /**
     * @param typeName name of the type you are searching for
     * @return the type Id of this name
     */
    long getTypeId(String typeName);
    
    /**
     * @param typeId of the type you are searching for
     * @return the name of this type Id
     */
    String getTypeName(long typeId);
    
    /**
     * Clears the client cache of any data.
     */
    void clear();

    /** 
     * Close the graph database. 
     */
    void close();
}
