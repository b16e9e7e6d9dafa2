package com.solnevia.navigation;

import com.solnevia.Edge;
import com.solnevia.EdgeHandle;
import com.solnevia.Vertex;
import com.solnevia.VertexHandle;

/**
 * This interface represents a hop in a Path from one Element in a graph to another.
 */
public interface Hop
{
	/**
	 * 
	 * @return	Whether a Hop is starting from a Vertex, or simply finishing to a Vertex.
	 */
	public boolean hasEdge();
	
	/**
	 * 
	 * @return Returns the VertexHandle for a Hop's current Vertex it is at;
	 */
	public VertexHandle getVertexHandle();
	
	
	/**
	 * 
	 * @return First edge traversed in a particular Hop.
	 */
	public EdgeHandle getEdgeHandle();
	
	/**
	 * 
	 * @return Returns the Vertex that the a Hop's Vertex handle is for.
	 */
	public Vertex   getVertex();
	
	/**
	 * 
	 * @return Returns the edge linked to a Hop's Edge Handle.
	 */
	public Edge getEdge();
}
