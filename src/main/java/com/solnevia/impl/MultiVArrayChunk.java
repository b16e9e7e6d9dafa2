package com.solnevia.impl;

import com.solnevia.EdgeHandle;
import com.solnevia.EdgeKind;
import com.solnevia.impl.plugins.pbp.EdgeProxyImpl;
import com.solnevia.navigation.Hop;
import com.solnevia.navigation.impl.BasicHop;
import com.solnevia.navigation.policies.EdgeTraversalPolicy;
import com.objy.as.app.Class_Object;
import com.objy.as.app.Numeric_Value;
import com.objy.as.app.VArray_Object;
import com.objy.db.app.Session;
import com.objy.db.app.ooId;
import com.objy.db.internal.Ref;
import com.objy.db.internal.VArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * MultiVArrayChunk
 * 
 * This chunk uses a varray each for peers, edges and flags, plus an insertAt counter in the main class.
 *
 */
public class MultiVArrayChunk extends ArrayBasedEdgeChunk  implements Iterable<EdgeHandle>
{
        // only use asFlags or flags NOT BOTH    the pair together
    private int[] flags; 
    /**
     * Peers, edges and flags are parallel arrays that share an index, so every move or clear must
     * touch all three at the same slot.
     */
    private VArray<ObjectivityConnector> peers;
    private VArray<ObjectivityEdge> edges;

	/**
	 * These views are transient, so they are rebuilt on first use in each instance and are never
	 * stored.
	 */
	private transient Class_Object _asObject = null;
	private transient VArray_Object _asFlags = null;
	
	
	/**
	 * Chunks form a chain toward older chunks. The oldest chunk returns null here, which ends
	 * every walk in this class.
	 */
	public FlexibleEdgeChunk getPrevious()
	{
		if(previous == null)
			previous = new Ref<FlexibleEdgeChunk>(this, "previous");
		return previous.getObject();
	}

	/**
     * Get the size of the Connector in number of entries filled
     */
    public int size() 
    {
    	// The filled count lives in the persistent insertAt field. It is read through a short, so
    	// it is taken as a 16-bit value.
    	return getClassObject().nget_numeric("insertAt").shortValue();
    }

    /**
     * Test is chunk is full
     */
    public boolean isFull() 
    {
		// Capacity is the length of the flags array. Slots at or above size() are unused.
		return size() >= getFlagsClassObject().size();
    }

    /**
     * @see java.lang.Iterable#iterator()
     */
    public Iterator<EdgeHandle> iterator() 
    {
		return new EdgeHandleIterator(this);
    }

    /**
     * @see com.solnevia.impl.ArrayBasedEdgeChunk#getHandleAt(int)
     */
    public EdgeHandle getHandleAt(int index) 
    {
		if(index >= size())
			throw new IndexOutOfBoundsException();
			
		// A handle is the chunk's id plus a slot index, so it names whatever entry later occupies
		// that slot.
		return new EdgeHandleImpl(ObjectivityUtilities.getLongFromOid(getOid()), index);
    }

    /**
     * @see com.solnevia.impl.ArrayBasedEdgeChunk#removeEdge(com.solnevia.impl.ObjectivityEdge)
     */
    public boolean removeEdge(ObjectivityEdge edge) 
    {
    	// Removal swaps this chunk's tail entry into the removed slot, wherever in the chain that
    	// slot is, and then shrinks this chunk. For example, with size 5 and the edge at slot 1,
    	// slot 4 is copied to slot 1, insertAt becomes 4, and slot 4 is cleared. Only this chunk
    	// shrinks; older chunks keep their counts.
    	int lastIndex = 0;
    	
    	lastIndex = size();
    	
    	if(lastIndex > 0)
    	{
    		// The tail values are read before the search because the search overwrites a slot,
    		// which is the tail itself when the removed edge is last.
    		if(removeEdge(ObjectivityUtilities.getIdForObject(edge), 
    	       		   (ObjectivityConnector)getPeers().getAt(lastIndex -1), 
   		               (ObjectivityEdge)getEdges().getAt(lastIndex -1), 
					   this.getFlag(lastIndex -1)))	    		    		   
    		{
    			// remove the filled entry
    			lastIndex--;
    			
    			setInsertAt(lastIndex);
    			
    			// erase the edge and any orphaned peer pointers at the tail if move safely completed
    			getEdges().setAt(null, lastIndex);
    			getPeers().setAt(null, lastIndex);
    			// A cleared tail slot holds null references and a zero flag, so unused slots keep
    			// no stale peer or edge.
    			setFlag(lastIndex, 0);			
    		}
    		
    		return true;
    	}
    	
    	// This returns false only when this chunk is empty; disconnect uses that to drop the chunk
    	// and retry on the previous one.
    	return false;
    }

	private Class_Object getClassObject()
	{
		if(_asObject != null)
			return _asObject;
		
		_asObject = new Class_Object(this);

		return _asObject;
	}

	/**
	 * This needs a current session. It resolves the raw id through the session's getFD() lookup
	 * and casts, so the object must be a MultiVArrayChunk.
	 */
	public static MultiVArrayChunk horribleConversion(ooId rawOid)
    {
		return (MultiVArrayChunk)com.objy.db.app.Session.getCurrent().getFD().objectFrom(rawOid);
    }
	
	/**
	 *  Set the insertAt counter in the main class
	 * @param value
	 */
	private void setInsertAt(int value) 
	{        
        Numeric_Value aValue = new Numeric_Value(value);        
    	getClassObject().nset_numeric("insertAt", aValue);
	}

	VArray<ObjectivityConnector> getPeers() 
	{
		if(peers == null)
			peers = new VArray<ObjectivityConnector>(this, "peers");
		return peers;
	}

	VArray<ObjectivityEdge> getEdges()
	{
		if(edges == null)
			edges = new VArray<ObjectivityEdge>(this, "edges");
		
		return edges;
	}

	/**
	 * @see com.solnevia.impl.FlexibleEdgeChunk#addEdge(com.solnevia.impl.ObjectivityConnector, com.solnevia.impl.ObjectivityEdge, short, com.solnevia.EdgeKind)
	 */
	public boolean addEdge(ObjectivityConnector peer, ObjectivityEdge edge, short oppositeVertexType, EdgeKind direction) 
	{		
		throw new UnsupportedOperationException("Only native connector manipulation allowed");	
		
	}

	/**
	 * @see com.solnevia.impl.FlexibleEdgeChunk#addEdgeAS(long, long, short, short, com.solnevia.EdgeKind)
	 */
	public boolean addEdgeAS(long peerId, long edgeId,
			short oppositeType, short edgeType, EdgeKind kind) 
	{
		throw new UnsupportedOperationException("Only native connector manipulation allowed");			
	}

	/**
	 * This is a cached varray view of the persistent flags field; getFlag and setFlag both go
	 * through it.
	 */
	VArray_Object getFlagsClassObject()
	{
		if(_asFlags != null)
			return _asFlags;
		
		_asFlags = getClassObject().nget_varray("flags");
		
		return _asFlags;
	}

	/**
	 * @param lastIndex
	 * @return
	 */
	int getFlag(int lastIndex) 
	{
		return getFlagsClassObject().get_numeric(lastIndex).intValue();
	}

	/**
	 * @param lastIndex
	 * @param value
	 */
	
	void setFlag(int lastIndex, int value) 
	{        
        Numeric_Value aValue = new Numeric_Value(value);        
    	getFlagsClassObject().set_numeric(lastIndex, aValue);
	}

	/**
	 * @param edgeId
	 * @param lastPeer
	 * @param lastEdge
	 * @param types	
	 * @return
	 */
	private boolean removeEdge(long edgeId, 
			                   ObjectivityConnector lastPeer, 
			                   ObjectivityEdge lastEdge, 
			                   int types) 
    {	
    	// find the edge
    	
		MultiVArrayChunk current = this;
		
		while(current != null)
		{						
			// Each chunk is scanned from its last filled slot down, and only the first match is
			// replaced.
			for(int x = current.size() - 1; x >= 0; x--)			
				if(ObjectivityUtilities.getLongFromOid(current.getEdges().getOidAt(x)) == edgeId)
				{
					current.getEdges().setAt(lastEdge, x);
					current.getPeers().setAt(lastPeer, x);	
					current.setFlag(x, types);
					
					return true;
				}				
			
			current = (MultiVArrayChunk) current.getPrevious();				
		}
		
		return false;
    }

	/**
	 * @see com.solnevia.impl.FlexibleEdgeChunk#findHandleForEdge(long, boolean)
	 */
	protected EdgeHandle findHandleForEdge(long edgeId, boolean writeLock) 
	{
		MultiVArrayChunk current = this;		
		com.objy.pm.ooId targetId = ObjectivityUtilities.getPMOidFromLong(edgeId);
		int index;
		
		while(current != null)
		{						
			// Chunks are searched newest first and the first hit wins.
			index = current.getEdges().indexOf(targetId);
			
			if(index != -1)			
			{
				// The lock is taken on the chunk that holds the edge, not on the head chunk.
				if(writeLock)
					ObjectivityUtilities.doAtomicWriteLockForObject(Session.getCurrent(), ObjectivityUtilities.getOidForObject(current));
				// this WILL have a valid handle
				return current.getHandleAt(index);
			}
			
			current = (MultiVArrayChunk) current.getPrevious();
		}
		
		return null;    	
	}

	/**
	 * @see com.solnevia.impl.FlexibleEdgeChunk#isPeer(long)
	 */
	protected boolean isPeer(long peerId) 
	{
		MultiVArrayChunk current = this;		
		com.objy.pm.ooId targetId = ObjectivityUtilities.getPMOidFromLong(peerId);
		int index;
		
		while(current != null)
		{						
			index = current.getPeers().indexOf(targetId);
			
			if(index != -1)							
				return true;
			
			current = (MultiVArrayChunk) current.getPrevious();
		}
		
		return false;
	}

	/**
	 * @see com.solnevia.impl.FlexibleEdgeChunk#getEdgeToPeer(long)
	 */
	protected EdgeHandle getEdgeToPeer(long peerId) 
	{
		MultiVArrayChunk current = this;		
		com.objy.pm.ooId targetId = ObjectivityUtilities.getPMOidFromLong(peerId);
		int index;
		
		while(current != null)
		{						
			index = current.getPeers().indexOf(targetId);
			
			if(index != -1)							
				return current.getHandleAt(index);
			
			current = (MultiVArrayChunk) current.getPrevious();
		}
		
		return null;
	}

	/**
	 * @see com.solnevia.impl.FlexibleEdgeChunk#getEdgeToPeers(java.util.Map)
	 */
	protected void getEdgeToPeers(Map<Long, EdgeHandle> peers) 
	{
		MultiVArrayChunk current = this;
		int index;
		List<Long> fulfilledRequests = new ArrayList<Long>();
		int requestCount = peers.size();

		while(current != null)
		{			
			// try each peer 
			for(Long peerId: peers.keySet())
			{				
				// only try if this one isn't already fulfilled
				if(! (fulfilledRequests.contains(peerId)))
				{
					com.objy.pm.ooId targetId = ObjectivityUtilities.getPMOidFromLong(peerId);

					index = current.getPeers().indexOf(targetId);
					
					if(index != -1)
					{				
						// found
						peers.put(peerId, current.getHandleAt(index));
						
						fulfilledRequests.add(peerId);
					}	
				}
			}
			
			// if all fulfilled then exit
			if(fulfilledRequests.size() == requestCount)
				break;
			
			
			current = (MultiVArrayChunk) current.getPrevious();
		}
	}

	/**
	 * Resolves the edges of pending proxies whose target already exists,
	 * searching the peers of this chunk and the previous ones.
	 */
	protected void getEdgeToPeers(Collection<EdgeProxyImpl> peers, Session session)
	{
		MultiVArrayChunk current = this;
		boolean fulfilled;
		int index;

		while(current != null)
		{	
			fulfilled = true;
			
			// try each peer 
			for(EdgeProxyImpl proxy: peers)
			{				
				// Only proxies still to be created whose target already exists are resolved; the
				// others do not affect fulfilled.
				if((proxy.requiresCreation()) && (! proxy.getTarget().requiresCreation()))
				{
					com.objy.pm.ooId targetOid = ObjectivityUtilities.getPMOidFromLong(proxy.getTarget().getId());

					index = current.getPeers().indexOf(targetOid);

					if(index != -1)
						proxy.set(current.getHandleAt(index).getEdge());
					else
						fulfilled = false;
				}
			}

			// if all fulfilled then exit
			if(fulfilled)
				return;
						
			current = (MultiVArrayChunk) current.getPrevious();
		}	
	}
	

	/**
	 * @see com.solnevia.impl.FlexibleEdgeChunk#getEdgesToPeer(java.util.List, long)
	 */
	protected void getEdgesToPeer(List<EdgeHandle> list, long peerId) 
	{
		MultiVArrayChunk current = this;		
		com.objy.pm.ooId targetId = ObjectivityUtilities.getPMOidFromLong(peerId);
		int index;
		
		while(current != null)
		{		
			index = current.getPeers().indexOf(targetId);
			
			// This collects every slot that holds the peer, in this chunk and all older ones, so
			// parallel edges give several handles.
			while(index != -1)							
			{
				list.add(current.getHandleAt(index));
			
				// if at end of this chunk find next
				if(index < current.size())
					index = current.getPeers().indexOf(index + 1, targetId);					
				else
					index = -1;
			}
			
			current = (MultiVArrayChunk) current.getPrevious();
		}					

	}
		
	/**
	 * @param resultList
	 * @param qualifier
	 */	
	public void addHopsToList(List<Hop> resultList, EdgeTraversalPolicy qualifier)
	{
		Hop temp = null;
		
		// Only this chunk is visited, from the highest slot down; the caller walks the chain.
		for(int x = size() - 1; x >= 0; x--)
		{
			temp = getHopAt(x, qualifier);
			
			if(temp != null)
				resultList.add(temp);
		}
	}

	/**
	 * @param index
	 * @param qualifier
	 * @return
	 */
	private Hop getHopAt(int index, EdgeTraversalPolicy qualifier) 
	{
		// get the Edgekind and call qualify
		EdgeKind kind = ObjectivityUtilities.decodeEdgeKind(getFlag(index) & 0x03);  // mask off just the direction bits

		// Hops are filtered by direction alone, using only the masked flag bits.
		if(qualifier.isAllowed(kind))
			return new BasicHop(new EdgeHandleImpl(ObjectivityUtilities.getLongFromOid(getOid()), index), new VertexHandleImpl(getPeers().getOidAt(index)));
		
		return null;
	}




	/**
	 * Internal reference for iteration. 
	 *   Iterates chunk entries from high to low. Enteries move DOWN when deleted.
	 *   
	 *   
	 */
    class EdgeHandleIterator implements Iterator<EdgeHandle>
    {
    	/**
    	 * This walks the head chunk from its last slot down to 0, then each older chunk the same
    	 * way. The next handle is fetched ahead, so hasNext never reads the store.
    	 */
    	private MultiVArrayChunk _source = null;
    	private boolean _hasNextItem = false;
    	private EdgeHandle _nextItem = null;
 		private int _currentIndex = 0;
    	
    	EdgeHandleIterator(MultiVArrayChunk source)
    	{	
    		_source = source;
    		_currentIndex = _source.size() - 1;
    		
    		// The prefetch makes hasNext valid straight after construction; an empty chain leaves
    		// it false.
    		findNext();
    	}

		/**
		 * @see java.util.Iterator#hasNext()
		 */
		public boolean hasNext() 
		{
			return _hasNextItem;
		}

		/**
		 * @see java.util.Iterator#next()
		 */
		public EdgeHandle next() 
		{
			if(_nextItem == null)
				throw new NoSuchElementException();
				
			EdgeHandle returnItem = _nextItem;
			
			findNext();
			
			return returnItem;
		}

		/**
		 * @see java.util.Iterator#remove()
		 */
		public void remove() 
		{
			throw new UnsupportedOperationException();
		}

		
		
		/**
		 * finds the next valid Edge
		 */
		private void findNext()
		{
			_hasNextItem = false;
			_nextItem = null;

			while(_source != null)
			{
				if(_currentIndex >= 0)
				{
					_hasNextItem = true;
					_nextItem = _source.getHandleAt(_currentIndex--);
					
					break;
				}

				// An empty chunk gives index -1, so the loop passes straight on to the next older
				// chunk.
				_source = (MultiVArrayChunk) _source.getPrevious();

				_currentIndex = (_source != null) ? _source.size() - 1 : -1;
			}
				
		}
    }
}
