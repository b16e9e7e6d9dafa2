package com.solnevia.tasking;

import com.solnevia.BaseVertex;

/**
 * This interface is used by the {@link PipelineTask#preProcess(TargetFinder, TaskContext)} method to create or get proxies
 * without actually fetching any objects.  The user can decide when a fetch needs to occur while processing continues in other
 * a separate thread.
 */
public interface TargetFinder {

	/**
	 * Get or create a proxy to a {@link Vertex}.  In the creation case, a simple vertex is created and set on the returned
	 * proxy (using a field and value to determine identity).  If the user wishes to create a more complex vertex then the
	 * user must construct a new instance and call the {@link VertexProxy#set(com.solnevia.Vertex)} method so that
	 * any subsequent fetches are not done (on either same or other pipelines).
	 * 
	 * @param c The class and all subclasses to find valid vertices.
	 * @param primaryKey The unique field name to use for identification.
	 * @param primaryValue The unique field value to use for identification.
	 * @return A {@link VertexProxy} that mediates interaction with the actual vertex.
	 */
	VertexProxy getVertexProxy(Class<? extends BaseVertex> c, String primaryKey, String primaryValue);

	/**
	 * Get or create a proxy to a {@link Vertex}.  In the creation case, a simple vertex is created and set on the returned
	 * proxy (using a field and value to determine identity).  If the user wishes to create a more complex vertex then the
	 * user must construct a new instance and call the {@link VertexProxy#set(com.solnevia.Vertex)} method so that
	 * any subsequent fetches are not done (on either same or other pipelines).
	 * 
	 * @param c The class and all subclasses to find valid vertices.
	 * @param primaryKey The unique field name to use for identification.
	 * @param primaryValue The unique field value to use for identification.
	 * @return A {@link VertexProxy} that mediates interaction with the actual vertex.
	 */
	VertexProxy getVertexProxy(Class<? extends BaseVertex> c, String primaryKey, long primaryValue);

	/**
	 * Get or create a proxy to a directed {@link Edge}.  In the creation case, a simple edge is created and set on the returned
	 * proxy (using a relationship to determine identity).  If the user wishes to create a more complex edge then the
	 * user must construct a new instance and call the {@link EdgeProxy#set(com.solnevia.Edge)} method so that
	 * any subsequent fetches are not done (on either same or other pipelines).
	 * 
	 * @param startVertex The known start vertex which is necessary in the creation case as well as factoring in identity.
	 * @param endVertex The end vertex which is necessary in the creation case as well as factoring in identity.
	 * @return An {@link EdgeProxy} that mediates interaction with the actual edge.
	 */
	EdgeProxy getEdgeProxy(VertexProxy startVertex, VertexProxy endVertex);
	
	/**
	 * All edge overloads build directed identity from a start and an end, plus an optional primary
	 * key pair. Swapping the start and end therefore names a different edge. Unlike the vertex
	 * overloads, which accept a String or long value, edge primary values are String only. Vertex
	 * ends may be given as proxies or as raw ids, so an edge can be addressed before its vertices
	 * are resolved. Getting a proxy does no fetch; the caller decides when get() is called. When
	 * the caller creates a richer edge itself, it must call set on the proxy so that later fetches
	 * on the same or other pipelines are skipped.
	 */
	EdgeProxy getEdgeProxy(VertexProxy startVertex, VertexProxy endVertex, String primaryKey, String primaryValue);
	/**
	 * Get or create a proxy to a directed {@link Edge}.  In the creation case, a simple edge is created and set on the returned
	 * proxy (using a field and value to determine identity).  If the user wishes to create a more complex edge then the
	 * user must construct a new instance and call the {@link EdgeProxy#set(com.solnevia.Edge)} method so that
	 * any subsequent fetches are not done (on either same or other pipelines).
	 * 
	 * @param startVertexId The known start vertex identifier which is necessary in the creation case as well as factoring in identity.
	 * @param endVertex The end vertex which is necessary in the creation case as well as factoring in identity.
	 * @return An {@link EdgeProxy} that mediates interaction with the actual edge.
	 */
	EdgeProxy getEdgeProxy(long startVertexId, VertexProxy endVertex);
	
	/**	
	 * Get or create a proxy to a directed {@link Edge}.  In the creation case, a simple edge is created and set on the returned
	 * proxy (using a field and value to determine identity).  If the user wishes to create a more complex edge then the
	 * user must construct a new instance and call the {@link EdgeProxy#set(com.solnevia.Edge)} method so that
	 * any subsequent fetches are not done (on either same or other pipelines).
	 * 
	 * @param startVertexId The known start vertex identifier which is necessary in the creation case as well as factoring in identity.
	 * @param endVertex The end vertex which is necessary in the creation case as well as factoring in identity.
	 * @return An {@link EdgeProxy} that mediates interaction with the actual edge.
	 */
	EdgeProxy getEdgeProxy(long startVertexId, VertexProxy endVertex, String primaryKey, String primaryValue);

	/**
	 * Get or create a proxy to a directed {@link Edge}.  In the creation case, a simple edge is created and set on the returned
	 * proxy (using a field and value to determine identity).  If the user wishes to create a more complex edge then the
	 * user must construct a new instance and call the {@link EdgeProxy#set(com.solnevia.Edge)} method so that
	 * any subsequent fetches are not done (on either same or other pipelines).
	 * 
	 * @param startVertexId The known start vertex identifier which is necessary in the creation case as well as factoring
	 *            in identity.
	 * @param endVertexId The known end vertex identifier which is necessary in the creation case as well as factoring
	 *            in identity.
	 * @return An {@link EdgeProxy} that mediates interaction with the actual edge.
	 */
	EdgeProxy getEdgeProxy(long startVertexId, long endVertexId);
	
	/**
	 * Get or create a proxy to a directed {@link Edge}.  In the creation case, a simple edge is created and set on the returned
	 * proxy (using a field and value to determine identity).  If the user wishes to create a more complex edge then the
	 * user must construct a new instance and call the {@link EdgeProxy#set(com.solnevia.Edge)} method so that
	 * any subsequent fetches are not done (on either same or other pipelines).
	 * 
	 * @param startVertexId The known start vertex identifier which is necessary in the creation case as well as factoring
	 *            in identity.
	 * @param endVertexId The known end vertex identifier which is necessary in the creation case as well as factoring
	 *            in identity.
	 * @return An {@link EdgeProxy} that mediates interaction with the actual edge.
	 */
	EdgeProxy getEdgeProxy(long startVertexId, long endVertexId, String primaryKey, String primaryValue);
}
