/*
 * A fixed-size block of edge slots for one vertex, linked to older blocks through previous. Each
 * slot spreads across three parallel arrays: peer connector, edge and an int flag. The flag packs
 * the weight in bits 16–31, an encoded type number in bits 2–15 and the edge kind in bits 0–1.
 * Slots fill in order up to insertAt. Removal moves this block's last slot over the removed one,
 * wherever it sits in the chain. Lookups and iteration go from this block's newest slot back
 * through older blocks.
 */
package com.solnevia.impl;

import com.solnevia.Edge;
import com.solnevia.EdgeDirection;
import com.solnevia.EdgeHandle;
import com.solnevia.EdgeKind;
import com.solnevia.VertexHandle;
import com.solnevia.navigation.Hop;
import com.solnevia.navigation.impl.BasicHop;
import com.objy.as.app.Class_Object;
import com.objy.as.app.Numeric_Value;
import com.objy.as.app.VArray_Object;
import com.objy.db.app.ooId;
import com.objy.db.app.ooObj;
import com.objy.db.internal.VArray;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * This class is used as part of a linked-list of vertex edge "sections" per vertex.
 */
public class ObjectivityEdgeArray extends ooObj implements Iterable<EdgeHandle> 
{
	// Weights are stored in the upper 16 bits of the flag. A short is a suitable size for weight.
	private static final int WEIGHT_MASK = 0xFFFF0000;
	
	// Edge type ids are in the middle of the flag.
	private static final int TYPE_MASK = 0xfffc;
	
	// The lowest 2 bits of the flag is the EdgeKind value.
	private static final int KIND_MASK = 0x3;
	
	private int[] flags;
	/**
	 * Count of used slots, which is also the next free index; every slot at or above it is empty.
	 */
	private short insertAt = 0;
	private VArray<ObjectivityConnector> peers;
	private VArray<ObjectivityEdge> edges;
	/**
	 * Older block in the chain; null ends the chain.
	 */
	private ObjectivityEdgeArray previous = null;

	private transient Class_Object _asObject = null;
	
	public ObjectivityEdgeArray() {
	}

	/**
	 * All three arrays get the same capacity, which keeps their indexes aligned.
	 */
	public void initialize(short numEdges, ObjectivityEdgeArray previous) {
		flags = new int[numEdges];
		peers = new VArray<ObjectivityConnector>(this, "peers");
		peers.resize(numEdges);
		edges = new VArray<ObjectivityEdge>(this, "edges");
		edges.resize(numEdges);
		this.previous = previous;
	}
	
	public VArray<ObjectivityConnector> getPeers() {
		fetch();
		return peers;
	}
	
	public VArray<ObjectivityEdge> getEdges() {
		fetch();
		return edges;
	}
	
	public ObjectivityEdgeArray getPrevious() {
		fetch();
		return previous;
	}
	
	/**
	 * Only the capacity is checked, not insertAt, so a handle may point at an empty slot. The
	 * handle reads the slot live and copies nothing.
	 */
	public EdgeHandle getHandleAt(int position) {
		fetch();
		if (position >= flags.length) {
			throw new IndexOutOfBoundsException();
		}
		return new EdgeHandleImpl(this, position);
	}
	
	public boolean isFull() {
		fetch();
		return insertAt >= flags.length;
	}
	
	public boolean addEdge(ObjectivityConnector peer, ObjectivityEdge edge, short weight, EdgeKind kind) {
		fetch();
		if (insertAt < flags.length) {
			getPeers().setAt(peer, insertAt);
			getEdges().setAt(edge, insertAt);
			// Example: weight 5, type number 3, kind code 1 gives 5<<16 | 3<<2 | 1 = 327693. The
			// type number must fit in 14 bits and the kind in 2 bits, or they spill into the
			// neighbouring fields.
			flags[insertAt] = encodeFlags((int) weight, ObjectivityUtilities.encodeTypeNumber(edge.getTypeId()), kind);
			insertAt++;
			markModified();
			return true;
		}
		// False means this block is full and nothing was written.
		return false;
	}

	/**
	 * Performs the same append as addEdge through the attribute-level Class_Object interface,
	 * using long ids instead of objects. Here typeId is packed as given, with no call to
	 * encodeTypeNumber.
	 */
	public boolean addEdgeAS(long peerId, long edgeId, short typeId, short weight, EdgeKind kind) {
		Class_Object asObj = this.getClassObject();
		short numEdgeSpaces = asObj.nget_numeric("insertAt").shortValue();
		VArray_Object flags_vArray = asObj.nget_varray("flags");
		if (numEdgeSpaces < flags_vArray.size()) {
			VArray_Object peers_vArray = asObj.nget_varray("peers");
			VArray_Object edges_vArray = asObj.nget_varray("edges");

			int flagData = encodeFlags((int) weight, (int) typeId, kind);
			peers_vArray.set_ooId(numEdgeSpaces, ObjectivityUtilities.getOidFromLong(peerId));
			edges_vArray.set_ooId(numEdgeSpaces, ObjectivityUtilities.getOidFromLong(edgeId));
			flags_vArray.set_numeric(numEdgeSpaces, new Numeric_Value(flagData));
			
			asObj.nset_numeric("insertAt", new Numeric_Value((short)(numEdgeSpaces + 1)));
			
			return true;
		}
		
		return false;
	}

	/**
	 * Example: slots [A,B,C], removing A leaves [C,B]. C is copied into slot 0, then the old slot
	 * 2 is cleared. When the edge sits in an older block, that block's slot receives this block's
	 * last entry. The method returns true whenever this block is non-empty, even if the edge was
	 * not found.
	 */
	public boolean removeEdge(ObjectivityEdge edge) {
		fetch();
		if (insertAt > 0) {
			ooId edgeOid = edge.getOid(false);
			
			// Move the last edge "slot" over the edge specified to be deleted.
			
			if (removeEdge(	edgeOid,
							getPeers().getAt(insertAt - 1),
							getEdges().getAt(insertAt - 1),
							flags[insertAt - 1])) {
				markModified();
				// insertAt is decremented first, so it indexes the vacated last slot that is then
				// cleared.
				insertAt--;
				
				// Null out the last entry
				getEdges().setAt(null, insertAt);
				getPeers().setAt(null, insertAt);
				flags[insertAt] = 0;
			}

			return true;
		}
		return false;
	}

    protected Class_Object getClassObject()
    {
        if( _asObject != null )
            return _asObject;
        else
            return _asObject = new Class_Object(this);
    }

	/**
	 * Matches oids with equals, which includes the type part, unlike findHandleForEdge.
	 */
	private boolean removeEdge(	ooId edgeId,
								ObjectivityConnector peer,
								ObjectivityEdge edge,
								int flag)
	{
		ObjectivityEdgeArray currentArray = this;
		
		// Find the edge in the linked list of ObjectivityEdgeArrs
		
		while (currentArray != null) {
			currentArray.fetch();
			for (int i = currentArray.insertAt - 1; i >= 0; --i) {
				if (currentArray.getEdges().getOidAt(i).equals(edgeId)) {
					currentArray.getEdges().setAt(edge, i);
					currentArray.getPeers().setAt(peer, i);
					currentArray.flags[i] = flag;
					currentArray.markModified();
					return true;
				}
			}
			currentArray = currentArray.previous;
		}
		
		return false;
	}

	/**
	 * The handle is bound to the block in which the edge was found. With write true, that block is
	 * marked modified so that later flag changes through the handle are persisted. Returns null if
	 * no block holds the edge.
	 */
	protected EdgeHandle findHandleForEdge(ooId edgeId, boolean write) {
		ObjectivityEdgeArray currentArray = this;
		
		// Find the edge in the linked list of ObjectivityEdgeArrs
		
		while (currentArray != null) {
			currentArray.fetch();
			for (int i = currentArray.insertAt - 1; i >= 0; --i) {
				if (ObjectivityUtilities.compareOidsNoType(edgeId, (currentArray.getEdges()).getOidAt(i))) {
					if (write) {
                        currentArray.markModified();
                    }
					return currentArray.getHandleAt(i);
				}
			}
			currentArray = currentArray.previous;
		}

		return null;
	}

	private int encodeFlags(int weight, int edgeTypeId, EdgeKind direction) {
		return weight << 16 | edgeTypeId << 2 | ObjectivityUtilities.encodeEdgeKind(direction);
	}
	
	@Override
	public int size() {
		fetch();
		// Only this block's slots are counted, not the whole chain.
		return insertAt;
	}

	/**
	 * Collects hops from this block only, newest first, and skips INCOMING slots.
	 */
	public void addHopsToList(List<Hop> addTo) {
		int i = size() - 1;
		while (i >= 0) {
			Hop hop = getHopAt(i--);
			if (hop != null) {
                addTo.add(hop);
            }
		}
	}
	
	private Hop getHopAt(int position) {
		// Does not call fetch itself; addHopsToList has already fetched through size().
		EdgeKind kind = ObjectivityUtilities.decodeEdgeKind(flags[position]&KIND_MASK);
		Hop hop = null;
		if (kind != EdgeKind.INCOMING) {
			EdgeHandleImpl eh = new EdgeHandleImpl(this, position);
			hop = new BasicHop(eh, eh.getPeer());
		}
		return hop;
	}

	public Iterator<EdgeHandle> iterator() {
		return (new EdgeHandleIterator(this));
	}

	class EdgeHandleIterator implements Iterator<EdgeHandle> {
		private ObjectivityEdgeArray _source = null;
		private boolean _hasNextItem = false;
		private EdgeHandle _nextItem = null;
		private int _currentIndex = 0;

		EdgeHandleIterator(ObjectivityEdgeArray source) {
			_source = source;
			_currentIndex = (_source.size() - 1);
			findNext();
		}

		public boolean hasNext() { return _hasNextItem; }

		public EdgeHandle next() {
			if (_nextItem == null) {
                throw new NoSuchElementException();
            }
			EdgeHandle result = _nextItem;
			findNext();
			return result;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

		private void findNext() {
			_hasNextItem = false;
			_nextItem = null;
			while (_source != null) {
				if (_currentIndex >= 0) {
					_hasNextItem = true;
					_nextItem = _source.getHandleAt(_currentIndex--);
					break;
				}
				_source = _source.previous;
				// Moves to the previous block's last slot, or to -1 at the end of the chain. An
				// empty block also gives -1, so the loop goes on to the next older block.
				_currentIndex = ((_source != null) ? (_source.size() - 1) : -1);
			}
		}
	}

	/**
	 * A view of one slot by index. If removeEdge later moves another entry into that slot, the
	 * handle reads the new entry.
	 */
	class EdgeHandleImpl implements EdgeHandle 
	{
		private int _index;
		private ObjectivityEdgeArray _array;
		
		public EdgeHandleImpl(ObjectivityEdgeArray array, int index) {
			_index = index;
			_array = array;
		}
		
		@Override
		public Edge getEdge() {
			return _array.getEdges().getAt(_index);
		}

		@Override
		public long getId() {
			return ObjectivityUtilities.getLongFromOid(ObjectivityEdgeArray.this.getEdges().getOidAt(_index));
		}

		@Override
		public EdgeKind getKind() {
			return ObjectivityUtilities.decodeEdgeKind(_array.flags[_index] & KIND_MASK);
		}

		@Override
		public long getTypeId() {
			// Example: flag 0x000D gives (0x000D & 0xFFFC) >> 2 = 3, which is then decoded.
			return ObjectivityUtilities.decodeTypeNumber((short)((_array.flags[_index]&TYPE_MASK)>>2));
		}

		@Override
		public VertexHandle getPeer() {
			return new VertexHandleImpl(_array.getPeers().getOidAt(_index));
		}

		@Override
		public short getWeight() {
			// The arithmetic shift keeps the sign, so flag 0xFFFF000D gives weight -1.
			return (short) ((_array.flags[_index]&WEIGHT_MASK)>>16);
		}

		@Override
		public void setWeight(short weight) {
			this.setWeight(weight, EdgeDirection.BOTH);
		}

		@Override
		public void setWeight(short weight, EdgeDirection dir) {
			EdgeHandleImpl targetHandle = null;
			// The peer's slot for the same edge id is looked up before either side is written.
			if (dir == EdgeDirection.BOTH || dir == EdgeDirection.INCOMING) {
				targetHandle = (EdgeHandleImpl) ((VertexHandleImpl) getPeer()).findEdgeHandle(ObjectivityUtilities.getLongFromOid(_array.getEdges().getOidAt(_index)));
			}
			if (dir == EdgeDirection.BOTH || dir == EdgeDirection.OUTGOING) {
				setLocalHandleWeight(weight);
			}
			if (dir == EdgeDirection.BOTH || dir == EdgeDirection.INCOMING) {
				targetHandle.setLocalHandleWeight(weight);
			}
		}

		protected void setLocalHandleWeight(short weight) {
			_array.markModified();
			// & binds tighter than |, so the low 16 bits (type and kind) are kept. Example: weight
			// 7 on 0x0005000D gives 0x0007000D.
			_array.flags[_index] = weight << 16 | _array.flags[_index] & 0xffff;
		}
	}	
}
