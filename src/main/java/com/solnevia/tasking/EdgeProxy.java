package com.solnevia.tasking;

import com.solnevia.Edge;

/**
 * This is a proxy for a directional edge.
 * 
 * @see {@link VertexProxy}
 */
public interface EdgeProxy {

	/**
	 * Get the edge.
	 * 
	 * @return The edge or null if the edge is not found.
	 */
	Edge get();
	
	/**
	 * Set the edge that was fetched, created or published.
	 * This method is used when an edge was pre-fetched, created or published so that a fetch isn't done or in the case of
	 * task publication, when the edge is being deleted.  If a vertex is published, the publisher must call this method so
	 * that the proxy understands the current state of the edge.
	 * 
	 * @param e A valid edge reference.
	 */
	void set(Edge e);
	
	/**
	 * Get the edge unique identifier.
	 * 
	 * @return The unique object identifier.
	 */
	long getId();
	
	/**
	 * Set internal flag that indicates task publication.
	 */
	void setTaskSubmitted();
	
	/**
	 * Get internal flag that indicates task publication.
	 */
	boolean isTaskSubmitted();
	
	/**
	 * Returns true if the edge needs to be created during processing.
	 * 
	 * @return Boolean value that indicates true if edge creation is required.
	 */
	boolean requiresCreation();
	
}
