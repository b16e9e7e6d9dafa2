package com.solnevia.tasking;

import com.solnevia.Vertex;

/**
 * This is a proxy for a vertex.
 * 
 * @see {@link EdgeProxy}
 */
public interface VertexProxy {

	/**
	 * Get the vertex.
	 * 
	 * @return The vertex or null if the vertex is not found.
	 */
	Vertex get();

	/**
	 * Set the vertex that was fetched, created or published.  This method is used when a vertex was pre-fetched, created or published
	 * so that a fetch isn't done.  In the case of publication, the publisher must call this method in order to instruct the proxy
	 * about vertex state.
	 * 
	 * @param v A valid vertex reference.
	 */
	void set(Vertex v);

	/**
	 * Get the vertex unique identifier.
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
	 * Returns true if the vertex needs to be created during processing.
	 * 
	 * @return Boolean value that indicates true if vertex creation is required.
	 */
	boolean requiresCreation();
}
