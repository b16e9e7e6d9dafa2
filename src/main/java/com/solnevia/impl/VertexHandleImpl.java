/*
 * Wraps a vertex's long identifier and answers questions about that vertex's edges, neighbors and
 * hops. Every question goes to the native IGBinding, which is looked up from the current
 * Objectivity session's session data, so a current session is needed for each call. Most queries
 * take one of two paths chosen by canOpenObjects(). In the first, the binding returns opened
 * objects next to their ids, and those objects are attached to the new handles so they are not
 * fetched again. In the second, only ids come back. The lazy iterables open a new native iterator
 * on each iterator() call, and the inner iterator classes pull one item at a time through
 * getNextHandle. Binding failures go through logAndThrowRuntimeException, which turns them into
 * storage or plain runtime exceptions.
 */
package com.solnevia.impl;

import com.solnevia.BaseEdge;
import com.solnevia.Edge;
import com.solnevia.EdgeHandle;
import com.solnevia.EdgeKind;
import com.solnevia.GraphRuntimeException;
import com.solnevia.InvalidOperationException;
import com.solnevia.SchemaException;
import com.solnevia.StorageException;
import com.solnevia.Vertex;
import com.solnevia.VertexHandle;
import com.solnevia.impl.plugins.pbp.EdgeProxyImpl;
import com.solnevia.impl.schema.SchemaManager;
import com.solnevia.impl.util.EdgeHandleConvertor;
import com.solnevia.impl.util.ObjectivityEdgeHandleIterator;
import com.solnevia.navigation.Hop;
import com.solnevia.navigation.Path;
import com.solnevia.navigation.Qualifier;
import com.solnevia.navigation.impl.BasicHop;
import com.solnevia.navigation.impl.BasicPath;
import com.solnevia.navigation.impl.EdgeQualifierFilter;
import com.solnevia.navigation.policies.EdgeTraversalPolicy;
import com.solnevia.tasking.EdgeProxy;
import com.objy.db.FetchCompletedWithErrors;
import com.objy.db.LockNotGrantedException;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.Session;
import com.objy.db.ooSessionDataNotFound;
import com.objy.pm.IGBinding;
import com.objy.pm.ooId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @class VertexHandleImpl
 * <p>Implementation of {@link VertexHandle} specific to SolneVia's Objectivity/DB storage.</p>
 */
public class VertexHandleImpl implements VertexHandle {
	/**
	 * The vertex's long id as the binding understands it. It is passed to every binding call and
	 * is the only field used by equals and hashCode.
	 */
	private long _cachedConnectorId;
	/**
	 * The opened vertex. getVertex fills it on the first successful fetch, and setVertex fills it
	 * when a bulk query already returned the object. It is left null after a failed fetch, so the
	 * next getVertex call tries again.
	 */
	private Vertex _vertex = null;
	/**
	 * The logger is keyed on the VertexHandle interface rather than on this class.
	 */
	private Logger logger = LoggerFactory.getLogger(VertexHandle.class);

	/**
	 * Constructs a new instance with the given handle.
	 * @param nativeId the native identifier associated with the vertex.
	 */
	public VertexHandleImpl(long nativeId){
	    _cachedConnectorId = nativeId;
	}

    /**
     * Constructs a new instance with the given Objectivity handle.
     * @param nativeId the Objectivity handle associated with the vertex.
     */
    public VertexHandleImpl(ooId nativeId){
        // Converts the Objectivity oid to the same long form used by the other constructor, so
        // both kinds of handle compare equal by id.
        _cachedConnectorId = ObjectivityUtilities.getLongFromOid( nativeId );
    }

	/**
	 * Returns the vertex handle's ID.
	 * @return the ID.
	 */
	public long getId() {
		return _cachedConnectorId;
	}
	
	/**
	 * Asks the binding for the stored type number of this vertex and decodes it. This is unrelated
	 * to the private getTypeId(String), which maps a class name to a schema type id.
	 */
	public long getTypeId() {
	   try {
	        // The cast to short keeps only the low 16 bits of the binding's value before decoding.
	        short id4b = (short) getBinding().getVertexType(getId());
	        return ObjectivityUtilities.decodeTypeNumber(id4b);
        } catch (Exception e) {
            // logAndThrowRuntimeException always throws by itself. The throw written here only
            // tells the compiler that this branch ends.
            throw logAndThrowRuntimeException(e);
        }
	}

	@Override
	public Vertex getVertex() {
		// If no session is current, getVertex(session) reaches getBinding(null), which throws
		// NOT_IN_TRANSACTION.
		Session session = Session.getCurrent();
		return getVertex(session);
	}
	
	/**
	 * For internal use only - helper getter to retrieve the vertex.
	 * @param session The session to use.
	 * @return the vertex or null if no vertex exists at the given id
	 */
	public Vertex getVertex(Session session) {
        // Fetches at most once per handle. Once the vertex is cached, whether fetched here or set
        // by setVertex, later calls return it without calling the binding.
        if(null == _vertex){
            final long id = getId();
            try {
                // If the binding returns an object that is not a Vertex, this cast throws
                // ClassCastException.
                _vertex = (Vertex) getBinding(session).getVertex(id);
            } catch(LockNotGrantedException e)
            {
                logger.trace(ObjectivityUtilities.formatObjyRuntimeException(e), e);
                // A lock that could not be granted is reported as a storage exception, not as a
                // null result.
                throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(e);
            }
            catch(FetchCompletedWithErrors e)
            {
                logger.debug("getVertex(id:{}) threw FetchCompletedWithErrors",id);
                logger.trace(ObjectivityUtilities.formatObjyRuntimeException(e), e);
                // A fetch that completed with errors is mapped to the same lock-not-granted
                // storage exception.
                throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(e);
            }
            catch(ObjyRuntimeException e)
            {
                // Only this exact message is turned into a ClassCastException. Any other wording
                // falls through to the logging below.
                if(e.getMessage().equals("The object handle is not of type 'ObjectivityConnector'"))
                    throw new ClassCastException("The type corresponding to the given id cannot be resolved to a Vertex.");
                
                // Other Objectivity errors are logged and swallowed, so the method returns null.
                // The stack trace is logged only at trace level; at debug level only the formatted
                // message is logged.
                if(logger.isTraceEnabled())
                    logger.trace("getVertex(id:"+id+") threw an ObjyRuntimeException.", e);
                else
                    logger.debug("getVertex(id:{}) threw an ObjyRuntimeException : {}",id,ObjectivityUtilities.formatObjyRuntimeException(e));
                // Left null on purpose so a later call retries the fetch.
                _vertex = null;
            }
        }
        return _vertex;
    }
	
	/**
	 * For internal use only - once a vertex has been retrieved no need to fetch it again
	 * @param v
	 */
	protected void setVertex(ObjectivityVertex v) {
	    // Used by the bulk queries and iterators, which already hold the opened vertex from the
	    // binding. This saves a second fetch through getVertex.
	    _vertex = v;
	}

    @Override
    public int getEdgeCount() {
        try {
            // The native edge count. The bulk queries also use it to size the output arrays they
            // hand to the binding.
            return getBinding().getEdgeCount(getId());
        } catch (Exception e) {
            throw logAndThrowRuntimeException(e);
        }
    }
    
    public EdgeHandle findEdgeHandle(long peer){
        try {
            int[] ordinals = new int[1];
            // The one-element ordinals array is an out-parameter that receives the edge kind
            // ordinal. If the returned id is not positive, getEdgeHandle yields null, so "no such
            // edge" comes back as null.
            long id = getBinding().findEdgeHandle(getId(), peer, ordinals);
            return getEdgeHandle(id, ordinals[0]);
        } catch (Exception e) {
            throw logAndThrowRuntimeException(e);
        }
    }
    
    public EdgeHandle findPeerEdgeHandle(long peer){
        try {
            int[] ordinals = new int[1];
            // Same pattern as findEdgeHandle, but it calls the binding's findPeerEdgeHandle.
            long id = getBinding().findPeerEdgeHandle(getId(), peer, ordinals);
            return getEdgeHandle(id, ordinals[0]);
        } catch (Exception e) {
            throw logAndThrowRuntimeException(e);
        }
    }
	
	@Override
	public Iterable<EdgeHandle> getEdgeHandles() {
		// Lazy. Each iterator() call opens a fresh native iterator, so the iterable can be walked
		// more than once, and each walk needs a current session.
		return new Iterable<EdgeHandle>() {
			@Override
			public Iterator<EdgeHandle> iterator() {
			    try {
                    return new NativeEdgeHandleIterator(getBinding(), getId());
                } catch (Exception e) {
                    throw logAndThrowRuntimeException(e);
                }
			}
		};
	}
	
    @Override
    public Collection<VertexHandle> getAllNeighborHandles(final String className, final String predicate, final EdgeKind... edgeKinds) {
        try {
            IGBinding binding = getBinding();
            long id = getId();

            ArrayList<VertexHandle> handles = new ArrayList<VertexHandle>();
            // getTypeId throws SchemaException for a null or empty class name before any binding
            // work is done.
            long typeId = getTypeId(className);
            // kinds is null when no edge kinds are given, and the binding receives that null.
            int[] kinds = getKindOrdinals(edgeKinds);
            if (binding.canOpenObjects()) {
                // The edge count is used as the size of peerIds, the array the binding fills with
                // one id per returned object. vertices.length then says how many entries are
                // valid.
                int edgeCount = getEdgeCount();
                long[] peerIds = new long[edgeCount];
                Object[] vertices = binding.getAllNeighbors(id, typeId, predicate, kinds, peerIds);
                for(int index = 0; index < vertices.length; index++) {
                    VertexHandleImpl vh = new VertexHandleImpl(peerIds[index]);
                    // Attaching the opened vertex means later getVertex calls on this handle skip
                    // the database.
                    vh.setVertex((ObjectivityVertex) vertices[index]);
                    handles.add(vh);
                }
            } else {
                // In the id-only path the binding returns an array sized to the result, so every
                // entry is used.
                long[] peerIds = binding.getAllNeighborHandles(id, typeId, predicate, kinds);
                for(long peerId : peerIds) {
                    handles.add(new VertexHandleImpl(peerId));
                }
            }
            return handles;
        } catch (Exception e) {
            throw logAndThrowRuntimeException(e);
        }
    }
    
    @Override
    public Collection<EdgeHandle> getAllEdgeHandles(final String className, final String predicate, final EdgeKind... edgeKinds) {
        try {
            IGBinding binding = getBinding();
            long id = getId();

            ArrayList<EdgeHandle> handles = new ArrayList<EdgeHandle>();
            int edgeCount = getEdgeCount();
            // The ordinals array is shared by both paths. The binding writes one edge kind ordinal
            // per returned edge at the same index as its id.
            int[] ordinals = new int[edgeCount];
            long typeId = getTypeId(className);
            int[] kinds = getKindOrdinals(edgeKinds);
            if (binding.canOpenObjects()) {
                long[] peerIds = new long[edgeCount];
                Object[] vertices = binding.getAllEdges(id, typeId, predicate, kinds, peerIds, ordinals);
                for(int index = 0; index < vertices.length; index++) {
                    // getEdgeHandle returns null for a non-positive id. Such an entry is still
                    // added to the list, without an attached edge.
                    EdgeHandleImpl eh = (EdgeHandleImpl) getEdgeHandle(peerIds[index], ordinals[index]);
                    if (eh != null) {
                        eh.setEdge((ObjectivityEdge) vertices[index]);
                    }
                    handles.add(eh);
                }
            } else {
                long[] peerIds = binding.getAllEdgeHandles(id, typeId, predicate, kinds, ordinals);
                for(int index = 0; index < peerIds.length; index++) {
                    handles.add((EdgeHandleImpl) getEdgeHandle(peerIds[index], ordinals[index]));
                }
            }
            return handles;
        } catch (Exception e) {
            throw logAndThrowRuntimeException(e);
        }

    }
	
	public Iterable<EdgeHandle> getEdgeHandles(Qualifier q) {
		// A null qualifier means no filtering, and the plain lazy iterable is returned.
		if(q == null)
			return getEdgeHandles();		
		
		// The filter wraps a lazy iterable, so the native iterator is opened only when the
		// filtered result is iterated.
		EdgeQualifierFilter eqf = new EdgeQualifierFilter(q);
		return eqf.filter(new Iterable<EdgeHandle>() {
			@Override
			public Iterator<EdgeHandle> iterator() {
			    try {
			        return new NativeEdgeHandleIterator(getBinding(), getId());
			    } catch (Exception e) {
			        throw logAndThrowRuntimeException(e);
			    }
			}				
		});
	}

	/**
	 * Converts the requested edge kinds to their enum ordinals, keeping their order. For example,
	 * two kinds give a two-element array of their ordinals. A null or empty request gives null
	 * rather than an empty array.
	 */
	private int[] getKindOrdinals(EdgeKind... edgeKinds) {
        int[] kinds = null;
        if (edgeKinds != null && edgeKinds.length > 0) {
            kinds = new int[edgeKinds.length];
            for (int i = 0; i < kinds.length; i++) {
                EdgeKind kind = edgeKinds[i];
                kinds[i] = kind.ordinal();
            }
        }
        return kinds;
    }

    /**
     * Every class-name-based query goes through here, so none of them accepts a missing class
     * name.
     */
    private long getTypeId(final String className) {
        if (className == null || className.isEmpty()) {
            throw SchemaException.TYPE_NOT_FOUND(className);
        }
        return SchemaManager.getTypeIdForClassName(className);
    }
    
    @Override
	public Iterable<EdgeHandle> getEdgeHandles(final String className, final String predicate, final EdgeKind... edgeKinds) {
		return new Iterable<EdgeHandle>() {
			@Override
			public Iterator<EdgeHandle> iterator() {
				// The class name is resolved inside iterator(), so a bad name shows up only when
				// iteration starts. Because this line is outside the try, its SchemaException is
				// not wrapped.
				long classId = getTypeId(className);
                try {
                    return new NativeEdgeHandleIterator(getBinding(), getId(), classId, predicate, getKindOrdinals(edgeKinds));
                } catch (Exception e) {
                    throw logAndThrowRuntimeException(e);
                }
			}
		};
	}

	@Override
	public Iterable<VertexHandle> getNeighborHandles() {
		return new Iterable<VertexHandle>() {
			@Override
			public Iterator<VertexHandle> iterator() {
			    try {
                    // The native vertex iterator returns each neighbor once, even when several
                    // edges lead to it.
                    return new NativeVertexHandleIterator(getBinding(), getId());
                } catch (Exception e) {
                    throw logAndThrowRuntimeException(e);
                }
			}			
		};
	}
	
	public Iterable<VertexHandle> getNeighborHandles(Qualifier q) {
		if(q == null)
			return getNeighborHandles();
				
		final Qualifier qualifier = q;
		return new Iterable<VertexHandle>() {
			@Override
			public Iterator<VertexHandle> iterator() {
			    try {
                    // With a qualifier, edges are walked and VertexHandleIterator turns each edge
                    // into its peer. The qualifier judges a one-hop path built from the edge, and
                    // duplicate peers are dropped.
                    return new VertexHandleIterator(new NativeEdgeHandleIterator(getBinding(), getId()), qualifier);
                } catch (Exception e) {
                    throw logAndThrowRuntimeException(e);
                }
			}
		};
	}
    
	@Override
	public Iterable<VertexHandle> getNeighborHandles(final String className, final String predicate,
			final EdgeKind... edgeKinds) {
		return new Iterable<VertexHandle>() {
			@Override
			public Iterator<VertexHandle> iterator() {
				long classId = getTypeId(className);
                try {
                    return new NativeVertexHandleIterator(getBinding(), getId(), classId, predicate, getKindOrdinals(edgeKinds));
                } catch (Exception e) {
                    throw logAndThrowRuntimeException(e);
                }
			}			
		};
	}
    
    @Override
    public Iterable<Hop> getNeighborHops() {
        return new Iterable<Hop>() {
            @Override
            public Iterator<Hop> iterator() {
                try {
                    // Each hop pairs an edge handle with the neighbor vertex handle reached over
                    // it.
                    return new NativeHopIterator(getBinding(),getId());
                } catch (Exception e) {
                    throw logAndThrowRuntimeException(e);
                }
            }           
        };
    }
    
    @Override
    public Collection<Hop> getAllNeighborHops(String className, String predicate, EdgeKind... edgeKinds) {
        try {
            IGBinding binding = getBinding();
            long id = getId();
            ArrayList<Hop> handles = new ArrayList<Hop>();
            // hopCount walks the flat result array, which holds an edge object followed by a
            // vertex object for each hop. If hops has length 6, there are 3 hops: index 0 uses
            // hops[0] and hops[1], index 1 uses hops[2] and hops[3], and so on.
            int hopCount = 0; 
            long typeId = getTypeId(className);
            int[] kinds = getKindOrdinals(edgeKinds);
            if (binding.canOpenObjects()) {
                int edgeCount = getEdgeCount();
                long[] edgeIds = new long[edgeCount];
                long[] peerIds = new long[edgeCount];
                int[] ordinals = new int[edgeCount];

                Object[] hops = binding.getAllNeighborHops(id, typeId, predicate, kinds, peerIds, ordinals, edgeIds);
                for(int index = 0; index < hops.length/2; index++) {
                    // As filled by the binding, peerIds holds the ids used for edge handles and
                    // edgeIds holds the ids used for vertex handles, both at the hop's index.
                    EdgeHandleImpl eh = (EdgeHandleImpl) getEdgeHandle(peerIds[index], ordinals[index]);
                    eh.setEdge((ObjectivityEdge) hops[hopCount++]);
                    
                    VertexHandleImpl vh = new VertexHandleImpl(edgeIds[index]);
                    vh.setVertex((ObjectivityVertex) hops[hopCount++]);                    
                    handles.add(new BasicHop(eh, vh));
                }
            } else {
                // Only the ordinals array is sized from the edge count here. The binding returns
                // the hop ids itself.
                int[] ordinals = new int[getEdgeCount()];
                long[] hopHandles = binding.getAllNeighborHopHandles(id, typeId, predicate, kinds, ordinals);
                // hopHandles is a flat list of edge id and vertex id pairs, with one ordinal per
                // pair. For example, [e1, v1, e2, v2] gives 2 hops: e1 uses ordinals[0] and e2
                // uses ordinals[1].
                for(int index = 0; index < hopHandles.length/2; index++) {
                    EdgeHandleImpl eh = (EdgeHandleImpl) getEdgeHandle(hopHandles[hopCount++], ordinals[index]);
                    handles.add(new BasicHop(eh, new VertexHandleImpl(hopHandles[hopCount++])));
                }
            }
            return handles;
        } catch (Exception e) {
            throw logAndThrowRuntimeException(e);
        }
    }

    @Override
    public Iterable<Hop> getNeighborHops(final String edgeClassName, final String predicate, final EdgeKind... edgeKinds) {
        return new Iterable<Hop>() {
            @Override
            public Iterator<Hop> iterator() {
                // As in the other typed iterables, the class name is checked when iteration starts
                // and is not wrapped by the catch below.
                long classId = getTypeId(edgeClassName);
                    try {
                        return new NativeHopIterator(getBinding(), getId(), classId, predicate, getKindOrdinals(edgeKinds));
                    } catch (Exception e) {
                        throw logAndThrowRuntimeException(e);
                    }
            }
        };
    }

    public Iterable<Hop> getNeighborHops(Qualifier q) {
        if(q == null)
            return getNeighborHops();           
        final Qualifier qualifier = q;
        return new Iterable<Hop>() {
            @Override
            public Iterator<Hop> iterator() {
                    try {
                        // The qualifier is applied inside NativeHopIterator, one hop at a time, as
                        // the native iterator advances.
                        return new NativeHopIterator(getBinding(), getId(), qualifier);
                    } catch (Exception e) {
                        throw logAndThrowRuntimeException(e);
                    }
            }
        };
    }
    
    public List<Hop> getNavigationHopList(EdgeTraversalPolicy edgeTraversalPolicy)
    {
        List<Hop> hopList;
        // A vertex with no edges returns an immutable empty list and never opens a native
        // iterator.
        int edgeCount = getEdgeCount();
        if(0 == edgeCount)
        {
            hopList = Collections.emptyList();
        }
        else
        {
            // The list's capacity is set from the edge count, which is an upper bound on the
            // number of hops returned.
            hopList = new ArrayList<Hop>(edgeCount);
            EdgeKind[] allowedEdgeKinds = edgeTraversalPolicy.getAllowedKinds();
            // Hops are narrowed by the base edge class name, no predicate, and the policy's
            // allowed kinds. If those kinds are null or empty, getKindOrdinals passes null.
            Iterable<Hop> hops = getNeighborHops( BaseEdge.class.getName(), null, allowedEdgeKinds );
            Iterator<Hop> iterator = hops.iterator();
            while( iterator.hasNext() )
            {
                hopList.add(iterator.next());
            }
        }
        return hopList;
    }
    
    @Override
	public boolean isNeighbor(long handle2) {
		try {
            // The binding decides adjacency from the two ids alone. No vertex objects are opened.
            return getBinding().isNeighbor(getId(), handle2);
        } catch (Exception e) {
            throw logAndThrowRuntimeException(e);
        }
	}

	@Override
	public EdgeHandle getEdgeToNeighbor(long handle2) {
		try {
		    int[] ordinals = new int[1];
		    long[] ids = new long[1];
	        EdgeHandleImpl handle = null;
		    IGBinding binding = getBinding();
	        // In the object path the binding also returns the opened edge, which is attached to
	        // the handle. In the id-only path only the id and ordinal come back.
	        if(binding.canOpenObjects()) {
	            Object obj = binding.getEdgeToNeighbor(getId(), handle2, ids, ordinals);
	            handle = (EdgeHandleImpl) getEdgeHandle(ids[0], ordinals[0]);
                if (handle != null) {
                    handle.setEdge((ObjectivityEdge) obj);
                }
	        } else {
	            handle = (EdgeHandleImpl) getEdgeHandle(getBinding().getEdgeHandleToNeighbor(getId(), handle2, ordinals), ordinals[0]);
	        }
	        // The result is null when the binding reports no edge, meaning a non-positive id.
	        return handle;		        
		} catch (Exception e) {
            throw logAndThrowRuntimeException(e);
        }
	}
	
	public long getEdgeIdToNeighbor(long handle2, String className, String predicate) {
        // The class name is checked outside the try, so a missing class name propagates as an
        // unwrapped SchemaException.
        long typeId = getTypeId(className);
        try {
            return getBinding().getQualifiedEdgeToNeighbor(getId(), handle2, typeId, predicate);           
        } catch (Exception e) {
            throw logAndThrowRuntimeException(e);
        }	   
	}

	@Override
	public Edge qualifyEdgeToNeighbor(long handle2, String className, String predicate) {
        long edgeId = getEdgeIdToNeighbor(handle2, className, predicate);
        // Only a positive edge id is loaded. The object is fetched from the current session and
        // cast to Edge; zero or a negative id gives null.
        if (edgeId > 0) {
            Session session = Session.getCurrent();
            return (Edge) ObjectivityUtilities.getObjectFromLong(session, edgeId);
        }
        return null;
	}

	@Override
	public Iterable<EdgeHandle> getEdgesToNeighbor(final long handle2) {
		return new Iterable<EdgeHandle>() {
			@Override
			public Iterator<EdgeHandle> iterator() {
                try {
                    // Lazy, like the other iterables. Each walk opens a native iterator limited to
                    // edges between this vertex and handle2.
                    return new NativeEdgeHandleIterator(getBinding(), getId(),handle2);
                } catch (Exception e) {
                    throw logAndThrowRuntimeException(e);
                }
			}			
		};
	}
	
    @Override
    public Collection<EdgeHandle> getAllEdgesToNeighbor(long handle2, String className, String predicate, EdgeKind... edgeKinds) {
        try {
            IGBinding binding = getBinding();
            long id = getId();

            ArrayList<EdgeHandle> handles = new ArrayList<EdgeHandle>();
            int edgeCount = getEdgeCount();
            int[] ordinals = new int[edgeCount];
            long typeId = getTypeId(className);
            int[] kinds = getKindOrdinals(edgeKinds);
            // Same two-path pattern as getAllEdgeHandles, limited to edges that reach handle2.
            // Entries whose id is not positive are added as null.
            if (binding.canOpenObjects()) {
                long[] peerIds = new long[edgeCount];
                Object[] vertices = binding.getAllEdgesToNeighbor(id, handle2, typeId, predicate, kinds, peerIds, ordinals);
                for(int index = 0; index < vertices.length; index++) {
                    EdgeHandleImpl eh = (EdgeHandleImpl) getEdgeHandle(peerIds[index], ordinals[index]);
                    if (eh != null) {
                        eh.setEdge((ObjectivityEdge) vertices[index]);
                    }
                    handles.add(eh);
                }
            } else {
                long[] peerIds = binding.getAllEdgeHandlesToNeighbor(id, handle2, typeId, predicate, kinds, ordinals);
                for(int index = 0; index < peerIds.length; index++) {
                    handles.add((EdgeHandleImpl) getEdgeHandle(peerIds[index], ordinals[index]));
                }
            }
            return handles;
        } catch (Exception e) {
            throw logAndThrowRuntimeException(e);
        }

    }
	
	@Override
    public Map<Long, EdgeHandle> getEdgeToNeighbors(Collection<Long> neighbors) {
	    try {
            if(null == neighbors) {
                throw new GraphRuntimeException("The collection of neighbor ids must be non-null.");
            }

            final int size = neighbors.size();

            // An empty request returns an immutable empty map without calling the binding.
            if(0 == size) {
                return Collections.emptyMap();
            }

            final int[] ordinals = new int[size];
            final long[] neighborIds = new long[size];

            int neighborIndex = 0;
            // Ids are copied in the collection's iteration order. The binding's output arrays use
            // the same indexes, so neighborIds[i] pairs with ids[i] and ordinals[i].
            for(Iterator<Long> iterator = neighbors.iterator(); iterator.hasNext();) {
                Long nextId = iterator.next();
                neighborIds[neighborIndex++] = nextId.longValue();
            }

            IGBinding binding = getBinding();

            Map<Long, EdgeHandle> edgeMap = new HashMap<Long, EdgeHandle>();
            if(binding.canOpenObjects()) {
                long[] ids = new long[size];
                Object[] objs = binding.getEdgeToNeighbors(getId(), neighborIds, ids, ordinals); 

                for(int i = 0; i < size; i++) {
                    EdgeHandleImpl eh = (EdgeHandleImpl) getEdgeHandle(ids[i], ordinals[i]);
                    if(eh != null) {
                        eh.setEdge((ObjectivityEdge) objs[i]);
                    }
                    // The map is keyed by neighbor id, and the value is null when no edge exists.
                    // For example, neighbors [7, 9] with ids [12, 0] give {7 -> handle 12, 9 ->
                    // null}. A neighbor id listed twice keeps only the entry written last.
                    edgeMap.put(neighborIds[i], eh);
                }
            } else {
                long[] ids = binding.getEdgeHandleToNeighbors(getId(), neighborIds, ordinals); 
                for(int i = 0; i < size; i++) {
                    EdgeHandle eh = getEdgeHandle(ids[i], ordinals[i]);
                    edgeMap.put(neighborIds[i], eh);
                }
            }

            return edgeMap;
        } catch (Exception e) {
            throw logAndThrowRuntimeException(e);
        }
	}

    /**
     * Fills in each proxy's edge id in place rather than returning a result. Every element must be
     * an EdgeProxyImpl, or the cast fails. Class names go straight to SchemaManager, without the
     * empty-name check of getTypeId.
     */
    public void getEdgeToNeighbors(List<EdgeProxy> edgeProxies) {
	            try {
            final int size = edgeProxies.size();
            if(0 == size) {
                return;
            }

            final long[] neighborIds = new long[size];
            final long[] typeIds = new long[size];
            final String[] predicates = new String[size];

            for(int i = 0; i < size; i++) {
                final EdgeProxyImpl nextProxy = (EdgeProxyImpl) edgeProxies.get(i);
                neighborIds[i] = nextProxy.getTarget().getId();
                final long typeId = SchemaManager.getTypeIdForClassName( nextProxy.getClassName() );
                typeIds[i] = typeId;
                predicates[i] = nextProxy.getPredicate();
            }

            IGBinding binding = getBinding();
            // The binding returns one id per proxy, in list order, for the edge matching that
            // proxy's target, type and predicate.
            long[] ids = binding.getQualifiedEdgeToNeighbors(getId(), neighborIds, typeIds, predicates);
                for(int i = 0; i < size; i++) {
                    EdgeProxyImpl eh = (EdgeProxyImpl) edgeProxies.get(i);
                    // Whatever the binding returned at index i is stored, including a non-positive
                    // value.
                    eh.setId(ids[i]);
                }
            return;
        } catch (Exception e) {
            throw logAndThrowRuntimeException(e);
        }

    }

    /**
     * A non-positive id means "no edge" and gives null. For example, (0, 3) gives null, while (42,
     * 1) gives a handle for edge 42 with ordinal 1.
     */
    private EdgeHandle getEdgeHandle(long id, int ordinal) {
        EdgeHandle eh = null;
        if (id > 0) {
            eh = new EdgeHandleImpl(id, ordinal);
        }
        return eh;
    }
	
    /**
     * Each constructor opens a native edge iterator through the binding and then calls findNext.
     * getNextHandle pulls one edge per call and returns null once the binding hands back a
     * non-positive id.
     */
    class NativeEdgeHandleIterator extends ObjectivityEdgeHandleIterator<EdgeHandle> {
        protected NativeEdgeHandleIterator(IGBinding binding, long id) {
            super(binding, binding.createEdgeIterator(id));
            findNext();
        }
 
        protected NativeEdgeHandleIterator(IGBinding binding, long id, long peer) {
            super(binding, binding.createEdgeIterator(id, peer));
            findNext();
        }  
      
        protected NativeEdgeHandleIterator(IGBinding binding, long id, long classId, String predicate, int[] ordinals) {
            super(binding, binding.createEdgeIterator(id, classId, predicate, ordinals));
            findNext();
        }

        @Override
        protected EdgeHandle getNextHandle(IGBinding binding, long iterator) {
            try {
                // In the object path, the opened edge is attached so that later edge access on the
                // handle needs no fetch.
                if(binding.canOpenObjects()) {
                    int[] ordinals = new int[1];
                    long[] handle = new long[1];
                    Object edge = binding.getHandleIterNextEdge(iterator, handle, ordinals);
                    EdgeHandleImpl eh = (EdgeHandleImpl) getEdgeHandle(handle[0], ordinals[0]);
                    if(eh != null) {
                        eh.setEdge((ObjectivityEdge) edge);
                    }
                    return eh;
                } else {
                    int[] ordinals = new int[1];
                    long handle = binding.getHandleIterNextEdge(iterator, ordinals);
                    return getEdgeHandle(handle, ordinals[0]);                    
                }
            } catch (Exception e) {
                throw logAndThrowRuntimeException(e);
            }
            
        }
    }

    class NativeVertexHandleIterator extends ObjectivityEdgeHandleIterator<VertexHandle> {
        /**
         * Ids of neighbors already returned by this iterator, so that a neighbor reached over
         * several edges appears once. The set grows with the number of distinct neighbors visited.
         */
        private HashSet<Long> _usedList = new HashSet<Long>();
        public NativeVertexHandleIterator(IGBinding binding, long id) {
            super(binding, binding.createEdgeIterator(id));
            findNext();
        }       
        public NativeVertexHandleIterator(IGBinding binding, long id, long classId, String predicate, int[] ordinals) {
            super(binding, binding.createEdgeIterator(id, classId, predicate, ordinals));
            findNext();
        }       
      
        @Override
        protected VertexHandle getNextHandle(IGBinding binding, long iterator) {
            try {
                if(binding.canOpenObjects()) {
                    long[] handle = new long[1];
                    Object vertex = binding.getHandleIterNextVertex(iterator, false, handle);
                    // Skips neighbors already returned and keeps asking the binding. A
                    // non-positive id ends the walk with null.
                    while(handle[0] > 0) {
                        if(_usedList.contains(handle[0])) {
                            vertex = binding.getHandleIterNextVertex(iterator, false, handle);        
                        } else {
                            _usedList.add(handle[0]);
                            VertexHandleImpl vh = new VertexHandleImpl(handle[0]);
                            vh.setVertex((ObjectivityVertex) vertex);
                            return vh;
                        }
                    }
                    return null;
                } else {
                    // The id-only path uses the same de-duplication, working on ids alone.
                    long index = binding.getHandleIterNextVertexIndex(iterator, false);
                    while(index > 0) {
                        if(_usedList.contains(index)) {
                            index = binding.getHandleIterNextVertexIndex(iterator, false);
                        } else {
                            _usedList.add(index);
                            return new VertexHandleImpl(index);
                        }
                    }
                    return null;
                }                
            } catch (Exception e) {
                throw logAndThrowRuntimeException(e);
            }
        }

    }
    
    class NativeHopIterator extends ObjectivityEdgeHandleIterator<Hop> {
    	/**
    	 * Only the Qualifier constructor sets this. When it is null, every hop the native iterator
    	 * yields is returned.
    	 */
    	private Qualifier _qualifier = null;
    	
        protected NativeHopIterator(IGBinding binding, long id) {
            super(binding, binding.createEdgeIterator(id));
            findNext();
        }
        
        protected NativeHopIterator(IGBinding binding, long id, Qualifier q) {
        	super(binding, binding.createEdgeIterator(id));
        	_qualifier = q;
        	findNext();
        }

        protected NativeHopIterator(IGBinding binding, long id, long peer) {
            super(binding, binding.createEdgeIterator(id, peer));
            findNext();
        }  
      
        protected NativeHopIterator(IGBinding binding, long id, long classId, String predicate, int[] ordinals) {
            super(binding, binding.createEdgeIterator(id, classId, predicate, ordinals));
            findNext();
        }

        @Override
        protected Hop getNextHandle(IGBinding binding, long iterator) {
            try {
                int[] ordinals = new int[1];
                EdgeHandle edgeHandle = null;
                if(binding.canOpenObjects()) {
                    long[] edgeHandles = new long[1];
                    long[] vertHandles = new long[1];
                    // hop[0] is the opened edge and hop[1] is the opened neighbor vertex. The
                    // three arrays are out-parameters for their ids and the edge kind ordinal.
                    Object[] hop = binding.getHandleIterNextHop(iterator, edgeHandles, ordinals, vertHandles);
                    edgeHandle = getEdgeHandle(edgeHandles[0], ordinals[0]);

                    while(edgeHandle != null) {
                        EdgeHandleImpl eh = (EdgeHandleImpl) edgeHandle;
                        eh.setEdge((ObjectivityEdge) hop[0]);
                        VertexHandleImpl vh = new VertexHandleImpl(vertHandles[0]);
                        vh.setVertex((ObjectivityVertex) hop[1]);
                        Hop potentialHop = new BasicHop(eh, vh);
                        if(_qualifier == null) {
                            return potentialHop;
                        } else {
                        	// The qualifier judges a one-hop path. A rejected hop makes the loop
                        	// fetch the next one, until a hop passes or the edge id is not
                        	// positive.
                        	BasicPath p = new BasicPath();
                        	p.add(potentialHop);
                        	if(_qualifier.qualify(p)) {
                        		return potentialHop;
                        	} else {
                        		// A fresh edge id array is used for each fetch, while ordinals and
                        		// vertHandles are reused and overwritten.
                        		edgeHandles = new long[1];
                                hop = binding.getHandleIterNextHop(iterator, edgeHandles, ordinals, vertHandles);
                                edgeHandle = getEdgeHandle(edgeHandles[0], ordinals[0]);
                        	}                        		
                        }
                    }
                    return null;
                } else {
                    // The two-element result holds the edge id at [0] and the neighbor vertex id
                    // at [1].
                    long[] edgeNeighHandle = binding.getHandleIterNextHopIndex(iterator, ordinals);
                    edgeHandle = getEdgeHandle(edgeNeighHandle[0], ordinals[0]);
                    while(edgeHandle != null) {
                        Hop potentialHop = new BasicHop(edgeHandle,new VertexHandleImpl(edgeNeighHandle[1]));
                        if(_qualifier == null) {
                            return potentialHop;
                        } else {
                        	BasicPath p = new BasicPath();
                        	p.add(potentialHop);
                        	if(_qualifier.qualify(p)) {
                        		return potentialHop;
                        	} else {
                        		edgeNeighHandle = binding.getHandleIterNextHopIndex(iterator, ordinals);
                                edgeHandle = getEdgeHandle(edgeNeighHandle[0], ordinals[0]);
                        	}                        		
                        }                        
                    }
                    return null;
                }
            } catch (Exception e) {
                throw logAndThrowRuntimeException(e);
            }
            
        }
    }
	
	/**
	 * Inner class which applies a <b>Qualifier</b> to an <b>Iterator<EdgeHandle></b> to produce an <b>Iterator<VertexHandle></b>
	 *
	 */
	class VertexHandleIterator extends EdgeHandleConvertor<VertexHandle> {
		/**
		 * Peers already returned by this iterator. contains relies on the peer's equals, which for
		 * VertexHandleImpl peers compares ids, and each lookup scans the whole list.
		 */
		private ArrayList<VertexHandle> _usedList = new ArrayList<VertexHandle>();
		
		VertexHandleIterator(Iterator<EdgeHandle> source, Qualifier q) {
			super(source, q);
			findNext();
		}

		VertexHandleIterator(Iterator<EdgeHandle> source) {
			super(source, null);
			findNext();
		}
		
		@Override
		protected void findNext() {
			// Resets the state inherited from EdgeHandleConvertor. If the source runs out without
			// a match, hasNext state stays false and the item stays null.
			_hasNextItem = false;
			_nextItem = null;
			
			while(_source.hasNext()) {
				EdgeHandle eh = _source.next();				
				_nextItem = eh.getPeer();
								
				// A repeated peer is cleared and the next edge is tried.
				if(_usedList.contains(_nextItem)) {
					_nextItem = null;
				} else if(_qualifier == null) {
					_hasNextItem = true;
					_usedList.add(_nextItem);
					break;
				} else {
					Path p = new BasicPath();
					// The qualifier sees a one-hop path built only from the edge.
					p.add(new BasicHop(eh));
					if(_qualifier.qualify(p)) {
						_hasNextItem = true;
						_usedList.add(_nextItem);
						break;
					}
				}
			}
		}
	}
	
	public static IGBinding getBinding() {
	    // Uses the thread's current session. With no current session, the overload below throws
	    // NOT_IN_TRANSACTION.
	    return getBinding(Session.getCurrent());
	}
		
	public static IGBinding getBinding(Session session) {
	    IGBinding binding = null;
	    // A null session means no transaction is current and is reported as NOT_IN_TRANSACTION. A
	    // session without graph session data is reported as an IllegalStateException.
	    if(session != null) {
    		try {
                binding = SolneVia.getSessionData(session).getPlacementWorker().getNativeBinding();
            } catch (ooSessionDataNotFound e) {
                throw new IllegalStateException("The current session has no graph session data.", e);
            }
    		return binding;
    	} else {
    		throw InvalidOperationException.NOT_IN_TRANSACTION();
    	}	
	}

    public static long getConnectorId(long vertexHandle) {
        // Static, so it needs a current session rather than a handle instance.
        return getBinding().getConnectorId(vertexHandle);
    }
	
	@Override
	public boolean equals(Object o) {
		// Equality is by id only, so handles of any VertexHandle implementation with the same id
		// are equal. This matches hashCode.
		if(o instanceof VertexHandle)
			return ((VertexHandle)o).getId() == this.getId();
		else
			return false;
	}

	@Override
	public int hashCode() {
		// The hash is taken from the long id, so handles that are equal by id hash the same.
		return new Long(this.getId()).hashCode();
	}
	
	/**
	 * helper method to log the exception then throw the appropriate runtime exception  
	 * @param e
	 * @return
	 */
    private RuntimeException logAndThrowRuntimeException(Exception e) {
        // Always throws and never returns; the return type only lets callers write throw. An
        // Objectivity error is logged with this vertex's id, and its formatted detail and stack
        // trace are logged at trace level. Lock and fetch-with-errors failures become
        // TRANSACTION_LOCK_NOT_GRANTED, and any other Objectivity error becomes FETCH_ERROR. Every
        // other exception is wrapped in a plain RuntimeException.
        if(e instanceof ObjyRuntimeException) {
            logger.debug("The vertex handle (id:{}) threw ObjyRuntimeException", getId());
            logger.trace(ObjectivityUtilities.formatObjyRuntimeException((ObjyRuntimeException) e), e);
            if(e instanceof LockNotGrantedException || e instanceof FetchCompletedWithErrors) {
                throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(e);
            }
            throw StorageException.FETCH_ERROR(e);
        } else {
            throw new RuntimeException(e);
        }
    }
}
