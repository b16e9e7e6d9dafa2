package com.solnevia.impl;

import com.solnevia.Edge;
import com.solnevia.EdgeHandle;
import com.solnevia.EdgeKind;
import com.solnevia.GraphRuntimeException;
import com.solnevia.Vertex;
import com.solnevia.VertexHandle;
import com.solnevia.impl.util.EdgeHandleConvertor;
import com.solnevia.navigation.Hop;
import com.solnevia.navigation.Path;
import com.solnevia.navigation.Qualifier;
import com.solnevia.navigation.impl.BasicHop;
import com.solnevia.navigation.impl.BasicPath;
import com.solnevia.navigation.policies.EdgeTraversalPolicy;
import com.objy.as.app.Class_Object;
import com.objy.as.app.Numeric_Value;
import com.objy.db.ObjectNotFoundException;
import com.objy.db.app.ooObj;
import com.objy.db.internal.Ref;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A vertex's connector holds the edge count, the vertex type and the head of a chain of edge
 * chunks, newest first. Edge creation and the name-filtered queries throw
 * UnsupportedOperationException; only reads and removals work here.
 */
public class ObjectivityConnector extends ooObj implements VertexHandle
{        
    // alternative encoding for vertexType (IE pre-encoded)
    private short vertexType;
    /**
     * This is read and written by name through the Class_Object view, not through the field.
     */
    private int edgeCount;	// Update as edges added/removed

    // Points to a edge chunks (one, or a linked list of "long array" or "virtual array")
    private Ref<FlexibleEdgeChunk> edgeDetail;
    private Ref<ObjectivityVertex> vertex;
    
    /**
     * These caches are transient, so they are rebuilt per instance and never stored.
     */
    private transient ObjectivityVertex cachedVertex = null;
	private transient Class_Object _asObject = null;
	
	/**
	 * @see com.solnevia.impl.ObjectivityVertex#getEdgeCount()
	 */
	public int getEdgeCount() 
	{
		return getClassObject().nget_numeric("edgeCount").intValue();
	}
	
	/**
	 * Provides an iterable of edge handles
	 */
	public Iterable<EdgeHandle> getEdgeHandles() 
    {
		// The head chunk is itself the iterable. Its iterator walks the older chunks too, so every
		// edge in the chain is returned.
		MultiVArrayChunk currentDetail = this.getEdgeDetail();
		
		if(currentDetail == null)
			return Collections.emptyList();
		
		return currentDetail;
    }
	
	/**
	 * Provides an iterable of distinct edge handles used to connect to unique neighbor when multiple edges exist
	 */
	public Iterable<EdgeHandle> getEdgeHandles(final long neighborId, String edgeKind) 
    {
		throw new UnsupportedOperationException("Only native connector manipulation allowed");		
    }
	
    /**
	 * @see com.solnevia.impl.ObjectivityVertex#getEdgeHandles(java.lang.String, 
	 *                                                              java.lang.String, 
	 *                                                              com.solnevia.EdgeKind[])
	 */
	public Collection<EdgeHandle> getAllEdgeHandles(String edgeKindName, 
			                                        String neighborKindName, 
			                                        EdgeKind... edgeKinds) 
	{
		throw new UnsupportedOperationException("Only native connector manipulation allowed");		
	}
	
    /**
     * Provides an iterable of  unique neighbor handles using Qualifier
     */
	public Iterable<VertexHandle> getNeighborHandles(final Qualifier qualifier) 
	{		
		MultiVArrayChunk currentDetail = this.getEdgeDetail();

		if(currentDetail == null)
			return Collections.emptyList();

		// The anonymous class captures currentDetail, so it must stay effectively final. Each
		// iterator() call starts a fresh walk from the head read here.
		return new Iterable<VertexHandle>()
		{
			public Iterator<VertexHandle> iterator()
			{
				return new VertexHandleIterator(currentDetail.iterator(), qualifier);
			}
		};
	}
    
    /**
     * Provides an iterable of distinct neighbor handles used to connect to nodes
     */
	public Iterable<VertexHandle> getNeighborHandles() 
	{		
		MultiVArrayChunk currentDetail = this.getEdgeDetail();

		if(currentDetail == null)
			return Collections.emptyList();

		return new Iterable<VertexHandle>()
		{
			public Iterator<VertexHandle> iterator()
			{
				// Without a qualifier, every distinct peer is returned once.
				return new VertexHandleIterator(currentDetail.iterator());
			}
		};		
	}
	
	
    
	/**
	 * @see com.solnevia.impl.ObjectivityVertex#getAllNeighborHandles(java.lang.String, 
	 *                                                                     java.lang.String, 
	 *                                                                     com.solnevia.EdgeKind[])
	 */
	public Collection<VertexHandle> getAllNeighborHandles(String edgeKindName, 
            											  String neighborKindName, 
            											  EdgeKind... edgeKinds) 
	{
		throw new UnsupportedOperationException("Only native connector manipulation allowed");		
    }
    
    /**
	 * @see com.solnevia.navigation.HasEdgeHandle#getNeighborHandles(long, java.lang.String)
	 */
	public Iterable<VertexHandle> getNeighborHandles(final long edgeId, String edgeKind) 
	{
		throw new UnsupportedOperationException("Only native connector manipulation allowed");		
	}

	/**
     * Provides an iterable of HOP objects (container for both the Edge and the neighbor vertex handles)
     */
	public Iterable<Hop> getNeighborHops(final Qualifier qualifier) 
	{
    	MultiVArrayChunk currentDetail = this.getEdgeDetail();
    	
    	if(currentDetail == null)
    		return Collections.emptyList();
    
		return new Iterable<Hop>()
		{
			public Iterator<Hop> iterator()
			{
				return new HopIterator(currentDetail.iterator(), qualifier);
			}
		};		    	
	}
    
    /**
     * Provides an iterable of distinct HOP objects (container for both the Edge and the neighbor vertex handles)
     */
	public Iterable<Hop>  getNeighborHops() 
	{
		throw new UnsupportedOperationException("Only native connector manipulation allowed");		
	}    
	
 	
	/**
	 * @see com.solnevia.impl.ObjectivityVertex#getNeighborHops(java.lang.String, java.lang.String, com.solnevia.EdgeKind[])
	 */
	public Iterable<Hop> getNeighborHops(String edgeKindName,
			                             String neighborKindName,
			                             EdgeKind... traversals) 
	{
		throw new UnsupportedOperationException("Only native connector manipulation allowed");		
	}
	
    /**
     * @see com.solnevia.impl.ObjectivityVertex#getAllNeighborHops(java.lang.String, 
     *                                                                  java.lang.String, 
     *                                                                  com.solnevia.EdgeKind[])
     */
    public Collection<Hop> getAllNeighborHops(String edgeKindName, 
    		                                  String neighborKindName, 
    		                                  EdgeKind... edgeKinds)
    {
    	throw new UnsupportedOperationException("Only native connector manipulation allowed");					
    }    
    
	    
    /**
	 * @see com.solnevia.impl.ObjectivityVertex#getVertex()
	 */
	public Vertex getVertex() 
	{
		// fetch() loads the persistent fields before the vertex reference is read; the result is
		// then kept for this instance.
		if(cachedVertex == null)
		{
			fetch();
			cachedVertex = vertex.getObject();
		}
		
		return cachedVertex;
	}
	
	public long getId()
	{
		return ObjectivityUtilities.getIdForObject(this);
	}
	
	public long getTypeId()
	{
		// vertexType is a persistent field, so it is fetched before decoding.
		fetch();		
		
		return ObjectivityUtilities.decodeTypeNumber(vertexType);		
	}
	
	
	private Class_Object getClassObject() 
	{	
		if(_asObject != null)
			return _asObject;
		
		_asObject = new Class_Object(this);
		
		return _asObject;
	}

	/**
	 * @param detail
	 */
	private void setEdgeDetail(FlexibleEdgeChunk detail) 
	{
		if(edgeDetail == null)
			edgeDetail = new Ref<FlexibleEdgeChunk>(this, "edgeDetail");
		
		edgeDetail.setObject(detail);
	}
	
	/**
	 * The head must be a MultiVArrayChunk, since any other FlexibleEdgeChunk fails the cast. Null
	 * means the vertex has no chunks.
	 */
	private MultiVArrayChunk getEdgeDetail() 
	{
		if(edgeDetail == null)
			edgeDetail = new Ref<FlexibleEdgeChunk>(this, "edgeDetail");
		
		return (MultiVArrayChunk) edgeDetail.getObject();
	}
	
	/**
	 * @param policy
	 * @return
	 */
	public List<Hop> getNavigationHopList(EdgeTraversalPolicy policy)
	{
		List<Hop> returnList = null;			
		MultiVArrayChunk currentDetail = getEdgeDetail();
		
		if(currentDetail == null)
			return Collections.emptyList();
		
		// The list is sized by the stored edge count, so a stale count only changes the initial
		// capacity.
		returnList = new ArrayList<Hop>(getEdgeCount());
		
		// Chunks are visited newest first, each from its highest slot down.
		while(currentDetail != null)
		{					
			currentDetail.addHopsToList(returnList, policy);
			
			currentDetail = (MultiVArrayChunk) currentDetail.getPrevious();
		}
		
		return returnList;
	}	
    
	public void initialize(ObjectivityVertex sourceVertex)
	{
		throw new UnsupportedOperationException("Only native connector manipulation allowed");
	}

	public void lockEdgeArray()
	{
		throw new UnsupportedOperationException("Only native connector manipulation allowed");		
	}
	
	public void connect(ObjectivityConnector peer, ObjectivityEdge edge, short encodedEdgeKind, EdgeKind edgeKind)
	{
		throw new UnsupportedOperationException("Only native connector manipulation allowed");
	}
	
	public void connectAS(long peerId, long edgeId, short connectorType, short edgeType, EdgeKind kind)
	{
		throw new UnsupportedOperationException("Only native connector manipulation allowed");
	}

	/**
	 * @see com.solnevia.impl.ObjectivityVertex#getNeighborHandles(java.lang.String, java.lang.String, com.solnevia.EdgeKind[])
	 */
	public Iterable<VertexHandle> getNeighborHandles(final String edgeKindName,
			                                         final String neighborKindName,
			                                         final EdgeKind... edgeKinds) 
	{
		throw new UnsupportedOperationException("Only native connector manipulation allowed");		
	}

    /**
     * @see com.solnevia.impl.ObjectivityVertex#getEdgeHandles(java.lang.String, java.lang.String, com.solnevia.EdgeKind[])
     */
    public Iterable<EdgeHandle> getEdgeHandles(String edgeKindName,
                                               String neighborKindName,
                                               EdgeKind... edgeKinds) 
    {
    	throw new UnsupportedOperationException("Only native connector manipulation allowed");		
    }
    
    
	/**
	 * @see com.solnevia.impl.ObjectivityVertex#disconnect(com.solnevia.impl.ObjectivityEdge)
	 */
	public void disconnect(ObjectivityEdge edge) 
	{
		// An empty head chunk makes removeEdge return false. It is unlinked before it is deleted,
		// so the connector never points at a deleted chunk, and then the removal is retried on the
		// new head. With no chunks left, nothing changes and the count stays the same.
		MultiVArrayChunk current = getEdgeDetail();
		MultiVArrayChunk newCurrent = null;
		
		if(current != null)
		{
			if(! current.removeEdge(edge))
			{
				newCurrent = current;
				
				setEdgeDetail(newCurrent.getPrevious());
				
				// delete previously displaced empty array
				newCurrent.delete();
				
				// now try again
				disconnect(edge);				
			}
			else
			{
				// decrement count
				Numeric_Value aValue = new Numeric_Value(getEdgeCount() - 1);
				
		    	getClassObject().nset_numeric("edgeCount", aValue);
			}
		}
		
	}
	
	/**
	 * Edges are deleted first, while the chunk chain still exists to iterate; the chunks are
	 * deleted afterwards.
	 */
	public void prepareDelete() 
	{
    	Edge currentEdge = null;
    	
    	// iterate edges
		for(EdgeHandle anEdgeHandle: this.getEdgeHandles())
		{
			currentEdge = null;
			
			try
			{
				currentEdge = anEdgeHandle.getEdge();
			}
			catch(ObjectNotFoundException ex)
			{
				// edge not found etc. still ok to remove
			}
			
			// will be null if the edge could not be found
    		if(currentEdge != null)
    		{
    			((ObjectivityEdge)currentEdge).propogateDelete(this);

    			((ObjectivityEdge)currentEdge).delete();
    		}
		}
		
    	// iterate the edge array - deleting any modified objects
		MultiVArrayChunk tempEdgeArray = getEdgeDetail();
		MultiVArrayChunk tempNode;
		
		while(tempEdgeArray != null)
		{			
			// The previous link is read before delete because a deleted chunk can no longer be
			// followed.
			tempNode = (MultiVArrayChunk) tempEdgeArray.getPrevious();
			
			tempEdgeArray.delete();
			
			tempEdgeArray = tempNode;
		}
	}

	/**
	 * Returns the stored vertex type without decoding it.
	 */
	public short getEncodedTypeId() 
	{
		fetch();
		
		return vertexType;
	}
	
	/**
	 * Finds the handle of the edge as seen from the peer connector.
	 * 
	 * @param id
	 * @param readWriteLocked
	 * @return
	 */
	public EdgeHandle findPeerEdgeHandle(long id, boolean readWriteLocked)
	{
		// The edge is found here first, then the same edge id is looked up in the peer's own
		// chunks, so the returned handle indexes the peer's slot.
		EdgeHandle returnHandle = findEdgeHandle(id, readWriteLocked);
		VertexHandle peerHandle = returnHandle.getPeer();

		if(peerHandle == null)
			throw new GraphRuntimeException("Peer not found for edge [" + ObjectivityUtilities.getOidFromLong(id).getString() + "]");
		
		// The peer handle must be an ObjectivityConnector.
		returnHandle = ((ObjectivityConnector)peerHandle).findEdgeHandle(id, readWriteLocked);
		
		if(returnHandle == null)
			throw new GraphRuntimeException("Edge handle not found for peer [" + ObjectivityUtilities.getOidFromLong(peerHandle.getId()).getString() + "]");
		
		return returnHandle;
	}
	
	/**
	 * @param anEdge
	 * @param readLocked
	 * @return
	 */
	public EdgeHandle findEdgeHandle(ObjectivityEdge anEdge, boolean readLocked)
	{
		return findEdgeHandle(ObjectivityUtilities.getIdForObject(anEdge), readLocked);
	}
	
	/**
	 * @param edgeId
	 * @param readLocked
	 * @return
	 */
	public EdgeHandle findEdgeHandle(long edgeId, boolean readLocked)
	{
		// This never returns null: a missing chunk chain or an unknown edge id throws
		// GraphRuntimeException.
		MultiVArrayChunk current = getEdgeDetail();
		EdgeHandle returnValue = null;
		
		if(current != null)
		{
			returnValue = current.findHandleForEdge(edgeId, readLocked);
		}
		
		if(returnValue == null)
			throw new GraphRuntimeException("Handle not found for edge [" + ObjectivityUtilities.getOidFromLong(edgeId).getString() + "]");
		
		return returnValue;
	}

	/**
	 * @see com.solnevia.navigation.HasEdgeHandle#isNeighbor(long)
	 */
	public boolean isNeighbor(long vertexId) 
	{
		// The result is false when the vertex has no chunks.
		MultiVArrayChunk current = getEdgeDetail();
		
		if(current != null)
		{
			return current.isPeer(vertexId);
		}
		
		return false;
	}
	
	/**
	 * @see com.solnevia.navigation.HasEdgeHandle#getEdgeToNeighbor(long)
	 */
	public EdgeHandle getEdgeToNeighbor(long peerId) 
	{		
		MultiVArrayChunk current = getEdgeDetail();
		
		return (current != null) ? current.getEdgeToPeer(peerId) : null;
	}


	/**
	 * @see com.solnevia.navigation.HasEdgeHandle#qualifyEdgeToNeighbor(
	 *                      Long, java.lang.String, java.lang.String)
	 */
	public Edge qualifyEdgeToNeighbor(long neighborId, String edgeTypeName, String neighborTypeName) 
	{		
		throw new UnsupportedOperationException("Only native connector manipulation allowed");			
	}	
	
	/**
	 * @see com.solnevia.navigation.HasEdgeHandle#getEdgeToNeighbors(java.util.Collection)
	 */
	public Map<Long, EdgeHandle> getEdgeToNeighbors(Collection<Long> peers) 
	{
		// Duplicate ids in peers collapse into one key, and ids never found map to null.
		Map<Long, EdgeHandle> requestArguments = new HashMap<Long, EdgeHandle>();

		// a key set view does not support adding, so register each request with no handle yet
		for(Long peer: peers)
			requestArguments.put(peer, null);
		
		MultiVArrayChunk current = getEdgeDetail();
		
		if(current != null)
		{
			current.getEdgeToPeers(requestArguments);
		}
		
		return requestArguments;
	}

	/**
	 * @see com.solnevia.navigation.HasEdgeHandle#getEdgesToNeighbor(long)
	 */
	public List<EdgeHandle> getEdgesToNeighbor(long neighborId) 
	{
		// The result is an empty list, never null, when nothing matches.
		List<EdgeHandle> returnValue = new ArrayList<EdgeHandle>();
		MultiVArrayChunk current = getEdgeDetail();
		
		if(current != null)
		{
			current.getEdgesToPeer(returnValue, neighborId);
		}
		
		return returnValue;		
	}
	
	/**
	 * @see com.solnevia.navigation.HasEdgeHandle#getAllEdgesToNeighbor(long, java.lang.String, java.lang.String, com.solnevia.EdgeKind[])
	 */
	public Collection<EdgeHandle> getAllEdgesToNeighbor(long neighborId, String edgeKindName, String neighborKindName, EdgeKind... edgeKinds) 
	{
		throw new UnsupportedOperationException("Only native connector manipulation allowed");					
	}
	
	
	/**
	 * this method scans the edges arrays and updates the central counter to be correct
	 */
	public void updateCentralEdgeCount()
	{
	    // This rebuilds edgeCount from the chunk sizes. For example, a head of size 3 and one
	    // older chunk of size 10 give 13.
	    int total = 0;
		MultiVArrayChunk chunk = getEdgeDetail();
	    
		while(chunk != null)
		{			
			total += chunk.size();
			
			chunk = (MultiVArrayChunk) chunk.getPrevious();			
		}
		

		// set the central edge count to be total number of arrays entries
		Numeric_Value aValue = new Numeric_Value(total);
		
    	getClassObject().nset_numeric("edgeCount", aValue);		
	}
	
	
	/**
	 * Internal reference for iteration. (follows the edge count iterator model but has filtering)
	 * 
     *  This internal class is to help navigation and is not part of the API.
     *   Iterates chunk entries from high to low. Enteries move DOWN when deleted.
	 *   
	 */
    class VertexHandleIterator extends EdgeHandleConvertor<VertexHandle>
    {
    	/**
    	 * This holds the peers already returned. contains is a linear scan that uses the handles'
    	 * equals.
    	 */
    	private ArrayList<VertexHandle> _usedList = new ArrayList<VertexHandle>();
    	
    	/**
    	 * 
    	 * @param source
    	 * @param qualifier
    	 */
    	VertexHandleIterator(Iterator<EdgeHandle> source, Qualifier qualifier)
    	{	
			super(source, qualifier);
			
    		// The prefetch must follow super so that _source and _qualifier are already set.
    		findNext();
    	}
    	
    	VertexHandleIterator(Iterator<EdgeHandle> source)
    	{	
			super(source, null);
			
    		findNext();
    	}

		/**
		 * finds the next valid Edge
		 */
		protected void findNext()
		{
			_hasNextItem = false;
			_nextItem = null;

			while(_source.hasNext())
			{
				EdgeHandle nextItem = _source.next();
				
				_nextItem = nextItem.getPeer();
				
				// A peer is marked used only when it is returned, so a peer rejected through one
				// edge can still be returned through a later edge.
				if(_usedList.contains(_nextItem))
				{
					_nextItem = null;
				}
				else
				{
					if(_qualifier == null)
					{					
						_hasNextItem = true;
						_usedList.add(_nextItem);
						break;
					}
					else
					{
						// The qualifier sees a one-hop path built from this edge.
						Path path = new BasicPath();
						
						path.add(new BasicHop(nextItem));
						
						if(_qualifier.qualify(path))
						{
							_hasNextItem = true;
							_usedList.add(_nextItem);
							break;
						}
					}
				}
			}
		}
    }
    

	/**
	 * Internal reference for iteration. (follows the edge count iterator model but has filtering)
	 * 
     *  This internal class is to help navigation and is not part of the API.
     *   Iterates chunk entries from high to low. Enteries move DOWN when deleted.
	 *   
	 */
    class HopIterator extends EdgeHandleConvertor<Hop>
    {
    	/**
    	 * 
    	 * @param source
    	 * @param qualifier
    	 */
    	HopIterator(Iterator<EdgeHandle> source, Qualifier qualifier)
    	{	
			super(source, qualifier);
    		findNext();
    	}
    	
    	HopIterator(Iterator<EdgeHandle> source)
    	{	
			super(source, null);    		
    		findNext();
    	}

		/**
		 * finds the next valid Edge
		 */
		protected void findNext()
		{
			_hasNextItem = false;
			_nextItem = null;

			while(_source.hasNext())
			{
				// Unlike VertexHandleIterator, there is no de-duplication: each edge gives its own
				// hop.
				_nextItem = new BasicHop(_source.next());
				
				if(_qualifier == null)
				{					
					_hasNextItem = true;
					break;
				}
				else
				{
					Path path = new BasicPath();

					path.add(_nextItem);					
					
					if(_qualifier.qualify(path))
					{
						_hasNextItem = true;
						break;
					}
				}
				
				// The item is cleared on rejection, so an exhausted walk leaves no stale hop.
				_nextItem = null;
			}
		}
    }
}
