package com.solnevia.navigation.impl;

import com.solnevia.Edge;
import com.solnevia.EdgeHandle;
import com.solnevia.NavigationException;
import com.solnevia.Vertex;
import com.solnevia.VertexHandle;
import com.solnevia.navigation.Hop;

/**
 * Every hop has a vertex handle. The edge handle is null only for a hop with no incoming edge,
 * such as a path's origin.
 */
public class BasicHop implements Hop {
	
	private VertexHandle _vertexHandle;
	private EdgeHandle _edgeHandle;
	
	/**
	 * Create a hop with just a vertex handle. An edge handle is not required since it may
	 * not be known (for example, the origin hop in a path).
	 * 
	 * @param vh the vertex handle
	 */
	public BasicHop( VertexHandle vh ) {
		this(null, vh);
	}
	
	public BasicHop( EdgeHandle eh, VertexHandle vh ) {
		
		if( null == vh ) {
			throw NavigationException.INVALID_HOP_DATA("VertexHandle");
		}
		_vertexHandle = vh;
		_edgeHandle = eh;
	}
	
	/**
	 * eh must not be null; the target vertex is taken from the edge's peer.
	 */
	public BasicHop( EdgeHandle eh ) {
		this(eh, eh.getPeer());
	}

	@Override
	public Edge getEdge() {
		return null == _edgeHandle ? null :  _edgeHandle.getEdge();
	}

	@Override
	public EdgeHandle getEdgeHandle() {
		return _edgeHandle;
	}

	@Override
	public Vertex getVertex() {
		return _vertexHandle.getVertex();
	}

	@Override
	public VertexHandle getVertexHandle() {
		return _vertexHandle;
	}
	
	@Override
	public boolean hasEdge() {
		return null != _edgeHandle;
	}
}
