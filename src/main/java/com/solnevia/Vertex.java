package com.solnevia;

import com.solnevia.navigation.GraphView;
import com.solnevia.navigation.Guide;
import com.solnevia.navigation.Hop;
import com.solnevia.navigation.NavigationResultHandler;
import com.solnevia.navigation.Navigator;
import com.solnevia.navigation.Qualifier;
import com.solnevia.policies.PolicyChain;

import java.util.Collection;
import java.util.Map;

/**
 * Represents a vertex (or node) in the graph. Method are provided to determine edges and neighboring vertices.
 *
 */
public interface Vertex extends Element {

	/**
	 * Retrieves the immutable object handle for this vertex.
     * @return A handle for this vertex.
	 */
    VertexHandle getHandle();
    
	/**
	 * Assigns two vertices in the graph to be endpoints for the specified edge and sets the type of the edge.
	 * <p/>
	 * If the kind is set to either DIRECTED or BIDIRECTED, then the subject (the vertex this method is called on)
	 * will act as the origin vertex and the target vertex (passed into the method) will act as the target vertex.
	 *
	 * @param edge
	 *		The edge to assign as an edge in this method. This edge will be the physical relationship between the two vertices.
	 * @param target
	 * 		The target vertex for the edge.
	 * @param kind
	 *		Denotes whether the edge is a NON_DIRECTED, DIRECTED or BI_DIRECTED relationship between the vertices.
	 */
    @Deprecated long addEdge(BaseEdge edge, Vertex target, EdgeKind kind);

    /**
     * Assigns two vertices in the graph to be endpoints for the specified edge and sets the type of the edge.
     *
     * @param edge
     *		The edge to assign as an edge in this method. This edge will be the physical relationship between the two vertices.
     * @param target
     * 		The target vertex for the edge.
     * @param kind
     *		Denotes whether the edge is a NON_DIRECTED, DIRECTED or BI_DIRECTED relationship between the vertices.
     * @param order
     *		The order in which the edge is added.
     */
    long addEdge(BaseEdge edge, Vertex target, EdgeKind kind, short order);

    /**
     * Returns the edges (or arcs) on this vertex.
     * @return An Iterable of the edges for this vertex.     
     */
    Iterable<EdgeHandle> getEdges();

    /**
     * Returns the edges (or arcs) on this vertex. A qualifier is supplied to constrain the 
     * set of edges returned.
     * @param qualifier Optional qualifier to select the edges.
     * @return An iterable of the edges for this vertex.
     * @throws GraphRuntimeException While iterating if the qualifier expression is invalid, or if the
     * underlying data store cannot be accessed.
     */
    Iterable<EdgeHandle> getEdges(Qualifier qualifier);

    /**
     * Returns the edges (or arcs) on this vertex.
     * @param edgeClass An {@link Edge} class to return.
     * @param predicate Additional selection criteria for the edges.
     * @param kinds Optional list of edge kinds qualifier.
     * @return An Iterable of the edges for this vertex.
     */
    Iterable<EdgeHandle> getEdges(Class<? extends BaseEdge> edgeClass, String predicate, EdgeKind... kinds);

    /**
     * Returns the edges (or arcs) on this vertex.
     * @param edgeName An edge name (will return the edge with this name) or "*" (will return all edges).
     * @param predicate Additional selection criteria for the edges.
     * @param kinds Optional list of edge kinds qualifier.
     * @return An Iterable (possibly empty) of the edges for this vertex.
     */
    Iterable<EdgeHandle> getEdges(String edgeName, String predicate, EdgeKind... kinds);

    /**
     * Returns all edges on this vertex.
     * @param edgeName An edge name (will return the edge with this name) or "*" (will return all edges).
     * @param predicate Additional selection criteria for the edges.
     * @param kinds Optional list of edge kinds qualifier.
     * @return A collection of {@link EdgeHandle}s.
     */
    Collection<EdgeHandle> getAllEdges(String edgeName, String predicate, EdgeKind... kinds);
    
    /**
     * Returns the number of edges for this vertex.
     * @return count
     */
    int getEdgeCount();

    /**
     * Determines whether the vertex with the specified id is a neighbor.  Note
     * that the search for the neighbor is performed regardless of the kind of edge or to which end of 
     * the edge the neighbor may be attached.
     * @param neighborId
     *      Unique id of object.
     * @return true if the specified id is a neighbor.  Otherwise, false is returned.
     */
    boolean isNeighbor(long neighborId);

    /**
     * Returns the first {@link Edge} connected between this vertex and neighbor with provided id.  Note
     * that the search for the neighbor is performed regardless of the kind of edge or to which end of 
     * the edge the neighbor may be attached.
     * @param neighborId
     *      Unique id of an object that is connected to this vertex.
     * @return EdgeHandle - An edge connected between this vertex and its neighbor.
     */
    EdgeHandle getEdgeToNeighbor(long neighborId);

    /**
     * This is the batch form of getEdgeToNeighbor. The result is keyed by neighbor id, so each
     * neighbor maps to at most one edge. A duplicate id in neighborIds can produce at most one
     * entry.
     */
    Map<Long, EdgeHandle> getEdgeToNeighbors(Collection<Long> neighborIds);
    
    /**
     * Returns the edges connecting this vertex and the neighbor with the
     * provided id.  Note that the search for the neighbor is performed regardless of 
     * the kind of edge or to which end of the edge the neighbor may be attached.
     * @param neighborId
     *      Unique id of an object that is connected to this vertex.
     * @return Iterable<EdgeHandle> The edges connecting this vertex to its neighbor.
     */
    Iterable<EdgeHandle> getEdgesToNeighbor(long neighborId);

    /**
     * Returns all edges connecting this vertex and the neighbor with the provided id.  Note
     * that the search for neighbors is performed regardless of the kind of edge or to which end of 
     * the edge the neighbor may be attached.
     * @param neighborId
     *      unique id of object.
     * @return Collection<EdgeHandle> A collection of edges connecting this vertex to its neighbor.
     */
    Collection<EdgeHandle> getAllEdgesToNeighbor(long neighborId);

    /**
     * Returns a collection of edges connecting this vertex and the neighbor with the
     * provided id.  Note that the search for the neighbor is performed regardless of 
     * the kind of edge or to which end of the edge the neighbor may be attached.  If no edge can 
     * be found, an empty collection is returned.  The collection returned will be sorted
     * in the same order as the edges returned from an invocation of {@link #getEdges()}.
     * @param neighborId
     *      Unique id of an object that is connected to this vertex.
     * @return Collection<EdgeHandle> A collection of edges connecting this vertex to its neighbor.
     */
    Collection<EdgeHandle> getAllEdgesToNeighbor(long neighborId, String edgeName, String predicate, EdgeKind... kinds);
    
    /**
     * Returns the neighbors of this vertex.
     * @return Iterable of neighboring vertices.
     */
    Iterable<VertexHandle> getNeighbors();

    /**
     * Returns the neighbors of this vertex.
     * @param edgeName The edge connecting the neighbors; an edge name, type name, or * (will return all neighbors).
     * @param predicate Additional selection criteria for the edges.
     * @param kinds Optional list of edge kinds qualifier.
     * @return Set<VertexHandle> All neighbors 
     */
    Collection<VertexHandle> getAllNeighbors(String edgeName, String predicate, EdgeKind... kinds);

    /**
     * Returns the neighbors of this vertex.
     * @param qualifier Optional qualifier to select the neighbors.
     * @return Iterable<VertexHandle> of neighbors
     */
    Iterable<VertexHandle> getNeighbors(Qualifier qualifier);

    /**
     * Returns the neighbors of this vertex.
     * @param vertexClass The vertex class of the neighbors.
     * @param predicate Additional selection criteria for the edges.
     * @param kinds Optional list of edge kinds qualifier.
     * @return Iterable<VertexHandle> of neighbors
     */
    Iterable<VertexHandle> getNeighbors(Class<? extends BaseVertex> vertexClass, String predicate, EdgeKind... kinds);

    /**
     * Returns the neighbors of this vertex.
     * @param edgeName The edge connecting the neighbors; an edge name, type name, or * (will return all neighbors).
     * @param predicate Additional selection criteria for the edges.
     * @param kinds Optional list of edge kinds qualifier.
     * @return Iterable of neighbors
     */
    Iterable<VertexHandle> getNeighbors(String edgeName, String predicate, EdgeKind... kinds);
    
    /**
     * Returns the neighbor's hops of this vertex. All edges and neighbors are returned.
     * @return Iterable<Hop> of hops (edge and neighbor pairs).
     */
    Iterable<Hop> getNeighborHops();
    
    /**
     * Returns the neighbor's hops of this vertex.
     * @param edgeName The edge connecting the neighbors; an edge name, type name, or * (will return all neighbors).
     * @param predicate Additional selection criteria for the edges.
     * @param kinds Optional list of edge kinds qualifier.
     * @return Collection of neighbor's hops, with each hop containing edge and neighbor pairs.
     */
    Collection<Hop> getAllNeighborHops(String edgeName, String predicate, EdgeKind... kinds);

    /**
     * Returns the neighbor's hops of this vertex.
     * @param qualifier Optional qualifier to select the neighbors.
     * @return Iterable of hops, with each hop containing edge and neighbor pairs.
     */
    Iterable<Hop> getNeighborHops(Qualifier qualifier);

    /**
     * Returns the neighbor's hops of this vertex.
     * @param edgeClass The edge class connecting the neighbors.
     * @param predicate Additional selection criteria for the edges.
     * @param kinds Optional list of edge kinds qualifier.
     * @return Iterable<Hop> of hops, with each hop containing edge and neighbor pairs.
     */
    Iterable<Hop> getNeighborHops(Class<? extends BaseEdge> edgeClass, String predicate, EdgeKind... kinds);

    /**
     * Returns the neighbor's hops of this vertex.
     * @param edgeName The edge connecting the neighbors; an edge name, type name, or * (will return all neighbors).
     * @param predicate Additional selection criteria for the edges.
     * @param kinds Optional list of edge kinds qualifier.
     * @return Iterable<Hop> of hops, with each hop containing edge and neighbor pairs.
     */
    Iterable<Hop> getNeighborHops(String edgeName, String predicate, EdgeKind... kinds);
    
    /**
     * Creates a navigator used for graph traversal and pattern matching.
     *
     * @param view Restricts navigation to a named subset of the graph identified by the name.
     * @param guide Defines the new Navigator a series of Hops to be used for traversal.
     * @param vertexQualifier Optional qualifier restricting which vertices to select.
     * @param edgeQualifier Optional qualifier restricting which edges to select.
     * @param policies Policies to be attached to the navigator.
     * @param resultHandler Handler for navigation results.
     * @return A navigator for traversing this vertex.
     * @throws GraphRuntimeException On any error.
     */
    Navigator navigate(GraphView view, Guide guide, Qualifier vertexQualifier, Qualifier edgeQualifier, PolicyChain policies, NavigationResultHandler resultHandler);

    /**
     * Creates a navigator used for graph traversal and pattern matching.
     *
     * @param view Restricts navigation to a named subset of the graph identified by the name.
     * @param guideName Name of a previously defined Guide to be used to initialize the new Navigator.
     * @param policies Policies to be attached to the navigator.
     * @param resultHandler Handler for navigation results.
     * @return A navigator for traversing this vertex.
     * @throws GraphRuntimeException On any error.
     */
    Navigator navigate(GraphView view, String guideName, PolicyChain policies, NavigationResultHandler resultHandler);

}
