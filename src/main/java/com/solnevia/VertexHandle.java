package com.solnevia;

import com.solnevia.navigation.Hop;

import java.util.Collection;
import java.util.Map;

/**
 * An opaque handle to a vertex in the database.
 *
 */
public interface VertexHandle extends ElementHandle
{
   /**
    * Obtains the Vertex object represented by this database handle.
    * @return Vertex object.
    * @throws StorageException if the underlying Instance typeName could not be be connected to the object (missing class file or the factory was not available).
    */
   Vertex getVertex();

   /**
    * This is the handle-side counterpart of Vertex.getEdges(). getAllEdgeHandles is documented to
    * give the same selection as a Collection.
    */
   Iterable<EdgeHandle> getEdgeHandles();

   /**
    * edgeName "*" selects every edge. Omitting kinds passes an empty array rather than null.
    */
   Iterable<EdgeHandle> getEdgeHandles(String edgeName, String predicate, EdgeKind... kinds);
   
   /**
    * Returns all edges on this vertex as edge handles.
    * @param edgeName An edge name (will return the edge with this name) or "*" (will return all edges).
    * @param predicate Additional selection criteria for the edges.
    * @param kinds Optional list of edge kinds qualifier.
    * @return A collection of {@link EdgeHandle}s.
    */
   Collection<EdgeHandle> getAllEdgeHandles(String edgeName, String predicate, EdgeKind... kinds);

   /**
    * This is the handle-side counterpart of Vertex.getNeighbors().
    */
   Iterable<VertexHandle> getNeighborHandles();

   /**
    * Returns the neighbors of this vertex.
    * @param edgeName The edge connecting the neighbors; an edge name, type name, or * (will return all neighbors).
    * @param predicate Additional selection criteria for the edges.
    * @param kinds Optional list of edge kinds qualifier.
    * @return Set<VertexHandle> All neighbors 
    */
   Collection<VertexHandle> getAllNeighborHandles(String edgeName, String predicate, EdgeKind... kinds);

   Iterable<VertexHandle> getNeighborHandles(String edgeName, String predicate, EdgeKind... kinds);

   /**
    * Each hop pairs a connecting edge with the neighbor at its other end.
    */
   Iterable<Hop> getNeighborHops();
   
   /**
    * Same selection as getNeighborHops with the same arguments, returned as a Collection.
    */
   Collection<Hop> getAllNeighborHops(String edgeName, String predicate, EdgeKind... kinds);

   Iterable<Hop> getNeighborHops(String edgeName, String predicate, EdgeKind... kinds);

   /**
    * The count is an int.
    */
   int getEdgeCount();

   boolean isNeighbor(long neighborId);

   /**
    * Returns the first {@link Edge} connected between this vertex and neighbor with provided id. Note
    * that the search for the neighbor is performed regardless of the kind of edge or to which end of 
    * the edge the neighbor may be attached. 
    * @param neighborId Unique id of an object that is connected to this vertex.
    * @return An edge connected between this vertex and its neighbor.
    * @throws GraphRuntimeException If more than one edge is found or the underlying edge could not be be connected to the object (missing class file or the factory was not available).
    */
   EdgeHandle getEdgeToNeighbor(long neighborId);

   /**
    * Returns the edge to the given neighbor, selected by edge name and edge type name.
    */
   Edge qualifyEdgeToNeighbor(long neighborId, String edgeName, String edgeTypeName);

   /**
    * The map is keyed by neighbor id and holds one EdgeHandle per key. Repeated ids collapse into
    * a single entry.
    */
   Map<Long, EdgeHandle> getEdgeToNeighbors(Collection<Long> neighborIds);

   /**
    * getEdgeToNeighbor is documented to throw when more than one edge is found. This method
    * instead returns every edge connecting to the neighbor.
    */
   Iterable<EdgeHandle> getEdgesToNeighbor(long neighborId);

   /**
    * Returns a collection of edges connecting this vertex and the neighbor with the
    * provided id.  Note that the search for the neighbor is performed regardless of 
    * the kind of edge or to which end of the edge the neighbor may be attached.  If no edge can 
    * be found, an empty collection is returned.  The collection returned will be sorted
    * in the same order as the edges returned from an invocation of {@link #getEdgeHandles()}.
    * @param neighborId Unique id of an object that is connected to this vertex.
    * @param edgeName The edge connecting the neighbors (name, type name, or *).
    * @param predicate Additional selection criteria for the edges.
    * @param kinds Optional list of edge kinds qualifier.
    * @return A collection of edges connecting this vertex to its neighbor.
    */
   Collection<EdgeHandle> getAllEdgesToNeighbor(long neighborId, String edgeName, String predicate, EdgeKind... kinds);
   
}
