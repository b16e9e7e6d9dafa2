/*
 * Declares the storage operations a placement worker must offer, with no behaviour of its own. It
 * covers storing and removing vertices and edges, three hooks tied to a transaction's lifecycle,
 * and lookups that return vertices by property name and edges by edge class name. It also covers
 * clearing, submitting custom tasks and receiving representations of a vertex or an edge.
 * Implementations also expose their native binding and accept a policy chain.
 */
package com.solnevia.impl.plugins;

import com.solnevia.Edge;
import com.solnevia.EdgeKind;
import com.solnevia.StorageException;
import com.solnevia.Vertex;
import com.solnevia.VertexHandle;
import com.solnevia.impl.GraphSessionData;
import com.solnevia.impl.ObjectivityEdge;
import com.solnevia.impl.ObjectivityVertex;
import com.solnevia.policies.PolicyChain;
import com.solnevia.tasking.CustomTask;
import com.solnevia.tasking.EdgeRepresentation;
import com.solnevia.tasking.VertexRepresentation;
import com.objy.pm.IGBinding;

public interface PlacementWorker  {
	public IGBinding getNativeBinding();
	public void setPolicies(PolicyChain policies);
	
	public void StoreVertex(ObjectivityVertex vertex) throws StorageException;
	public void RemoveVertex(long vertexId) throws StorageException;	
	/**
	 * The three StoreEdge overloads differ only in how the two endpoint vertices are given: as
	 * handles, as long ids or as vertex objects. Each overload also takes a short label and an
	 * edge kind.
	 */
	public void StoreEdge(ObjectivityEdge edge, VertexHandle inV, VertexHandle outV, short label, EdgeKind kind) throws StorageException;
	public void StoreEdge(ObjectivityEdge edge, long inV, long outV, short label, EdgeKind kind) throws StorageException;
	public void StoreEdge(ObjectivityEdge edge, ObjectivityVertex inV, ObjectivityVertex outV, short label, EdgeKind kind) throws StorageException;
	public void RemoveEdge(long edgeId) throws StorageException;
	public void TransactionStarted(GraphSessionData session);
	public void PreCommitTransaction();
	public void TransactionComplete();
	
	public Iterable<Vertex> GetVertexObjects(String propertyName);
	public Iterable<Edge> GetEdgeObjects(String edgeClassName);
	public void Clear();
	public void submitTask(CustomTask task);
	
	// Representations of a single vertex, or of an edge with its two vertices
	public void represent(VertexRepresentation vertex);
	/**
	 * Argument order is in-vertex, edge, out-vertex, matching the StoreEdge overloads.
	 */
	public void represent(VertexRepresentation inV, EdgeRepresentation edge, VertexRepresentation outV);	
}
