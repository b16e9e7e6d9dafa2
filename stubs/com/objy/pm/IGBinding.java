// Stand-in for the host object-database API: the native graph binding that stores and reads a vertex's edges.
package com.objy.pm;

import com.objy.as.app.d_Module;
import com.objy.db.ObjectIsDeadException;
import com.objy.db.ObjectNotFoundException;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.PlacementConditions;
import com.objy.db.app.Session;
import com.objy.db.app.ooFDObj;
import com.objy.db.app.ooObj;
import com.objy.db.internal.Ref;
import com.objy.db.internal.VArray;
import com.objy.query.ObjectQualifier;
import com.solnevia.impl.ArrayBasedEdgeChunk;
import com.solnevia.impl.MultiVArrayChunk;
import com.solnevia.impl.ObjectivityConnector;
import com.solnevia.impl.ObjectivityEdge;
import com.solnevia.impl.ObjectivityVertex;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps a vertex's edges in the layout the Java side reads.
 * <p>
 * A vertex is represented by its connector (ObjectivityConnector): the vertex id is the connector's
 * id. The connector holds the encoded vertex type, the edge count, a Ref "vertex" and a Ref
 * "edgeDetail" to the newest edge chunk. Chunks are always MultiVArrayChunk: int[] flags (weight in
 * bits 31-16, the low 14 bits of (type - 1000000) in bits 15-2, the edge-kind ordinal in bits 1-0),
 * the parallel VArray slots "peers" (peer connectors) and "edges", the fill count insertAt and a Ref
 * "previous" to the next older chunk. An edge handle is (chunk id, slot); ids are the long form of
 * the object ids. Reads walk the chain newest chunk first, each chunk from its highest filled slot
 * down, like MultiVArrayChunk's own iterator.
 */
public class IGBinding
{
    private static final String NOT_A_CONNECTOR = "The object handle is not of type 'ObjectivityConnector'";
    private static final String NOT_A_CHUNK = "The object handle is not of type 'MultiVArrayChunk'";

    private static final int KIND_ONEWAY = 0;
    private static final int KIND_INCOMING = 1;
    private static final int KIND_OUTGOING = 2;
    private static final int KIND_BIDIRECTIONAL = 3;

    /** EdgeStorageOption ordinals: MULTI_VARRAY, MULTI_FIXED, EMBEDDED_VARRAY, EMBEDDED_FIXED. */
    private static final int STORAGE_MULTI_FIXED = 1;
    private static final int STORAGE_EMBEDDED_FIXED = 3;

    /** Fixed storage uses a first chunk of 3 and later chunks of 10, like the fixed chunk classes. */
    private static final int FIXED_FIRST_CAPACITY = 3;
    private static final int FIXED_NEXT_CAPACITY = 10;
    /** Variable storage grows each new chunk with the vertex's edge count, within these bounds. */
    private static final int VARRAY_MIN_CAPACITY = 4;
    private static final int VARRAY_MAX_CAPACITY = 1024;

    private static final long BASE_TYPE_NUMBER = 1000000L;

    private static final Field VERTEX_TYPE = field(ObjectivityConnector.class, "vertexType");
    private static final Field EDGE_COUNT = field(ObjectivityConnector.class, "edgeCount");
    private static final Field INSERT_AT = field(ArrayBasedEdgeChunk.class, "insertAt");
    private static final Field FLAGS = field(MultiVArrayChunk.class, "flags");

    /** Iterator handles are unique in the JVM and always above 0. */
    private static final AtomicLong NEXT_ITERATOR = new AtomicLong(1);

    private final Session session;
    private volatile boolean openObjects;
    private final Map<Long, EdgeIterator> iterators = new ConcurrentHashMap<Long, EdgeIterator>();
    private final Map<Class<?>, Long> typeNumbers = new ConcurrentHashMap<Class<?>, Long>();

    public IGBinding(Session session)
    {
        this.session = session;
    }

    public boolean canOpenObjects()
    {
        return openObjects;
    }

    public void setOpenObjects(boolean openObjects)
    {
        this.openObjects = openObjects;
    }

    // Writes. id, originId, targetId and peerId are connector ids (the vertex ids).

    public void initializeVertexConnector(long vertexId, long typeNumber, boolean preCreateChunk, int storageOption)
    {
        Object found = objectFrom(vertexId);
        if (!(found instanceof ObjectivityVertex))
            throw new ObjyRuntimeException("The object handle is not of type 'ObjectivityVertex'");
        ObjectivityVertex vertex = (ObjectivityVertex) found;

        ObjectivityConnector connector = new ObjectivityConnector();
        setShort(VERTEX_TYPE, connector, (short) (typeNumber - BASE_TYPE_NUMBER));
        setInt(EDGE_COUNT, connector, 0);
        connector.persist(new PlacementConditions(null, vertex));
        connector.markModified();
        new Ref<ooObj>(connector, "vertex").setObject(vertex);

        vertex.markModified();
        new Ref<ooObj>(vertex, "connector").setObject(connector);

        if (preCreateChunk)
            newHeadChunk(connector, null, storageOption, 0);
    }

    public void connectEdge(long originId, long targetId, long edgeId, short weight, short kind, int storageOption)
    {
        ObjectivityConnector origin = connector(originId);
        ObjectivityConnector target = (targetId == originId) ? origin : connector(targetId);
        ooObj edge = edgeObject(edgeId);

        edge.markModified();
        new Ref<ooObj>(edge, "origin").setObject(origin);
        new Ref<ooObj>(edge, "target").setObject(target);

        long typeNumber = edge.getPersistor().getTypeNumber();
        addEntry(origin, target, edge, weight, typeNumber, kind, storageOption);

        // A self-loop has one entry; a one-way edge is kept at its origin only.
        int opposite = opposite(kind);
        if (targetId != originId && opposite >= 0)
            addEntry(target, origin, edge, weight, typeNumber, opposite, storageOption);
    }

    public void connectEdgeEndpoint(long id, long peerId, long edgeId, long edgeTypeNumber, short weight, byte kind,
                                    int storageOption)
    {
        ObjectivityConnector connector = connector(id);
        ObjectivityConnector peer = (peerId == id) ? connector : connector(peerId);
        ooObj edge = edgeObject(edgeId);

        addEntry(connector, peer, edge, weight, edgeTypeNumber, kind, storageOption);
    }

    /**
     * Makes sure both endpoints exist and are connectors before the edge is persisted; a missing one
     * throws ObjectNotFoundException. No lock is taken beyond what the store takes on its own.
     */
    public void lockEdgeArrays(long originId, long targetId)
    {
        connector(originId);
        if (targetId != originId)
            connector(targetId);
    }

    public void removeEdge(long edgeId)
    {
        ooObj edge = edgeObject(edgeId);
        long originId = longOf(new Ref<ooObj>(edge, "origin").getOid());
        long targetId = longOf(new Ref<ooObj>(edge, "target").getOid());

        disconnectFrom(originId, edgeId);
        if (targetId != originId)
            disconnectFrom(targetId, edgeId);

        edge.delete();
    }

    public void removeVertex(long id)
    {
        ObjectivityConnector connector = connector(id);

        // The entries are read before anything is removed, so the walk is not disturbed.
        List<long[]> entries = new ArrayList<long[]>();
        Cursor cursor = new Cursor(connector);
        for (Entry entry = cursor.next(); entry != null; entry = cursor.next())
            entries.add(new long[] { entry.edgeId, entry.peerId });

        Set<Long> deleted = new HashSet<Long>();
        for (long[] entry : entries)
        {
            long edgeId = entry[0];
            long peerId = entry[1];
            if (edgeId != 0 && peerId != 0 && peerId != id)
                disconnectFrom(peerId, edgeId);
            if (edgeId != 0 && deleted.add(edgeId))
                deleteQuietly(edgeId);
        }

        MultiVArrayChunk chunk = head(connector);
        while (chunk != null)
        {
            long previous = previousId(chunk);
            chunk.delete();
            chunk = (previous == 0) ? null : chunk(previous);
        }

        Object vertex = null;
        try
        {
            vertex = new Ref<ooObj>(connector, "vertex").getObject();
        }
        catch (ObjectNotFoundException | ObjectIsDeadException e)
        {
            vertex = null;
        }
        if (vertex instanceof ooObj)
            ((ooObj) vertex).delete();

        connector.delete();
    }

    public void deleteTasks(long[] taskIds)
    {
        if (taskIds == null)
            return;
        for (long taskId : taskIds)
            deleteQuietly(taskId);
    }

    // One slot of an edge array (arrayId is the chunk's id, index the slot).

    public Object getEdgeAt(long arrayId, int index)
    {
        MultiVArrayChunk chunk = chunk(arrayId);
        checkSlot(chunk, index);
        return edges(chunk).getAt(index);
    }

    public long getEdgeIdAt(long arrayId, int index)
    {
        MultiVArrayChunk chunk = chunk(arrayId);
        checkSlot(chunk, index);
        return longOf(edges(chunk).getOidAt(index));
    }

    public long getEdgeTypeAt(long arrayId, int index)
    {
        MultiVArrayChunk chunk = chunk(arrayId);
        checkSlot(chunk, index);
        try
        {
            Object edge = edges(chunk).getAt(index);
            if (edge instanceof ooObj)
                return ((ooObj) edge).getPersistor().getTypeNumber();
        }
        catch (ObjectNotFoundException | ObjectIsDeadException e)
        {
            // fall back to the type bits of the flag
        }
        return BASE_TYPE_NUMBER + ((flags(chunk)[index] >>> 2) & 0x3FFF);
    }

    public int getKindAt(long arrayId, int index)
    {
        MultiVArrayChunk chunk = chunk(arrayId);
        checkSlot(chunk, index);
        return flags(chunk)[index] & 0x3;
    }

    public long getPeerIdAt(long arrayId, int index)
    {
        MultiVArrayChunk chunk = chunk(arrayId);
        checkSlot(chunk, index);
        return longOf(peers(chunk).getOidAt(index));
    }

    public long getWeightAt(long arrayId, int index)
    {
        MultiVArrayChunk chunk = chunk(arrayId);
        checkSlot(chunk, index);
        return (short) (flags(chunk)[index] >> 16);
    }

    public void setWeightAt(long arrayId, int index, short weight)
    {
        MultiVArrayChunk chunk = chunk(arrayId);
        checkSlot(chunk, index);
        chunk.markModified();
        int[] flags = flags(chunk);
        flags[index] = (weight << 16) | (flags[index] & 0xFFFF);
    }

    // One vertex.

    public Object getVertex(long id)
    {
        return new Ref<ooObj>(connector(id), "vertex").getObject();
    }

    public long getVertexType(long id)
    {
        ObjectivityConnector connector = connector(id);
        connector.fetch();
        return getShort(VERTEX_TYPE, connector);
    }

    public int getEdgeCount(long id)
    {
        ObjectivityConnector connector = connector(id);
        connector.fetch();
        return getInt(EDGE_COUNT, connector);
    }

    /** The connector id of a vertex object (a connector's own id for a connector), or 0. */
    public long getConnectorId(long vertexObjectId)
    {
        try
        {
            Object found = objectFrom(vertexObjectId);
            if (found instanceof ObjectivityConnector)
                return vertexObjectId;
            if (found instanceof ObjectivityVertex)
            {
                ((ooObj) found).fetch();
                return longOf(new Ref<ooObj>((ooObj) found, "connector").getOid());
            }
        }
        catch (ObjyRuntimeException e)
        {
            // not found: no connector
        }
        return 0;
    }

    public String getHostnameForDatabaseId(int databaseId)
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
            return "localhost";
        }
    }

    // Lookups: an array id is returned and the slot is written to ordinals[0].

    public long findEdgeHandle(long id, long edgeId, int[] ordinals)
    {
        Entry entry = findEdge(connector(id), edgeId);
        return answer(entry, ordinals);
    }

    public long findPeerEdgeHandle(long id, long edgeId, int[] ordinals)
    {
        Entry entry = findEdge(connector(id), edgeId);
        if (entry == null || entry.peerId == 0)
            return answer(null, ordinals);
        return answer(findEdge(connector(entry.peerId), edgeId), ordinals);
    }

    public boolean isNeighbor(long id, long peerId)
    {
        return findPeer(connector(id), peerId) != null;
    }

    public long getEdgeHandleToNeighbor(long id, long peerId, int[] ordinals)
    {
        return answer(findPeer(connector(id), peerId), ordinals);
    }

    public Object getEdgeToNeighbor(long id, long peerId, long[] arrayIds, int[] ordinals)
    {
        Entry entry = findPeer(connector(id), peerId);
        put(arrayIds, 0, answer(entry, ordinals));
        return (entry == null) ? null : entry.edge();
    }

    /** The id of the first edge to the peer that is of the type and satisfies the predicate, or 0. */
    public long getQualifiedEdgeToNeighbor(long id, long peerId, long typeId, String predicate)
    {
        Filter filter = new Filter(typeId, predicate, null, false);
        for (Entry entry : entriesToPeer(connector(id), peerId))
        {
            if (filter.accept(entry))
                return entry.edgeId;
        }
        return 0;
    }

    public long[] getEdgeHandleToNeighbors(long id, long[] peerIds, int[] ordinals)
    {
        ObjectivityConnector connector = connector(id);
        long[] result = new long[peerIds.length];
        for (int i = 0; i < peerIds.length; i++)
        {
            Entry entry = findPeer(connector, peerIds[i]);
            result[i] = (entry == null) ? 0 : entry.chunkId;
            put(ordinals, i, (entry == null) ? 0 : entry.index);
        }
        return result;
    }

    public Object[] getEdgeToNeighbors(long id, long[] peerIds, long[] arrayIds, int[] ordinals)
    {
        ObjectivityConnector connector = connector(id);
        Object[] result = new Object[peerIds.length];
        for (int i = 0; i < peerIds.length; i++)
        {
            Entry entry = findPeer(connector, peerIds[i]);
            put(arrayIds, i, (entry == null) ? 0 : entry.chunkId);
            put(ordinals, i, (entry == null) ? 0 : entry.index);
            result[i] = (entry == null) ? null : entry.edge();
        }
        return result;
    }

    public long[] getQualifiedEdgeToNeighbors(long id, long[] peerIds, long[] typeIds, String[] predicates)
    {
        ObjectivityConnector connector = connector(id);
        long[] result = new long[peerIds.length];
        for (int i = 0; i < peerIds.length; i++)
        {
            long typeId = (typeIds == null || i >= typeIds.length) ? 0 : typeIds[i];
            String predicate = (predicates == null || i >= predicates.length) ? null : predicates[i];
            Filter filter = new Filter(typeId, predicate, null, false);
            for (Entry entry : entriesToPeer(connector, peerIds[i]))
            {
                if (filter.accept(entry))
                {
                    result[i] = entry.edgeId;
                    break;
                }
            }
        }
        return result;
    }

    // Iterators over a vertex's edges; kinds holds edge-kind ordinals, or is null for all.

    public long createEdgeIterator(long id)
    {
        return register(new EdgeIterator(new Cursor(connector(id)), null, 0));
    }

    public long createEdgeIterator(long id, long peerId)
    {
        return register(new EdgeIterator(new Cursor(connector(id)), null, peerId));
    }

    /**
     * The type and predicate select an entry when its edge qualifies or, for a vertex class, when its
     * neighbour qualifies, since the same iterator serves edge, neighbour and hop reads. The bulk reads
     * below select the same way, so each agrees with its iterator form.
     */
    public long createEdgeIterator(long id, long typeId, String predicate, int[] kinds)
    {
        Filter filter = new Filter(typeId, predicate, kinds, true);
        return register(new EdgeIterator(new Cursor(connector(id)), filter, 0));
    }

    public void handleItrClose(long iterator)
    {
        iterators.remove(iterator);
    }

    public long getHandleIterNextEdge(long iterator, int[] ordinals)
    {
        return answer(nextEntry(iterator), ordinals);
    }

    public Object getHandleIterNextEdge(long iterator, long[] arrayIds, int[] ordinals)
    {
        Entry entry = nextEntry(iterator);
        put(arrayIds, 0, answer(entry, ordinals));
        return (entry == null) ? null : entry.edge();
    }

    public long getHandleIterNextVertexIndex(long iterator, boolean option)
    {
        Entry entry = nextEntry(iterator);
        return (entry == null) ? 0 : entry.peerId;
    }

    public Object getHandleIterNextVertex(long iterator, boolean option, long[] peerIds)
    {
        Entry entry = nextEntry(iterator);
        put(peerIds, 0, (entry == null) ? 0 : entry.peerId);
        return (entry == null) ? null : entry.vertex();
    }

    public long[] getHandleIterNextHopIndex(long iterator, int[] ordinals)
    {
        Entry entry = nextEntry(iterator);
        long chunkId = answer(entry, ordinals);
        return new long[] { chunkId, (entry == null) ? 0 : entry.peerId };
    }

    public Object[] getHandleIterNextHop(long iterator, long[] arrayIds, int[] ordinals, long[] peerIds)
    {
        Entry entry = nextEntry(iterator);
        put(arrayIds, 0, answer(entry, ordinals));
        put(peerIds, 0, (entry == null) ? 0 : entry.peerId);
        if (entry == null)
            return new Object[2];
        return new Object[] { entry.edge(), entry.vertex() };
    }

    // Bulk reads of a vertex's neighbours, edges and hops.

    public long[] getAllNeighborHandles(long id, long typeId, String predicate, int[] kinds)
    {
        List<Entry> neighbors = distinctNeighbors(id, typeId, predicate, kinds);
        long[] result = new long[neighbors.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = neighbors.get(i).peerId;
        return result;
    }

    public Object[] getAllNeighbors(long id, long typeId, String predicate, int[] kinds, long[] peerIds)
    {
        List<Entry> neighbors = limit(distinctNeighbors(id, typeId, predicate, kinds), peerIds);
        Object[] result = new Object[neighbors.size()];
        for (int i = 0; i < result.length; i++)
        {
            Entry entry = neighbors.get(i);
            put(peerIds, i, entry.peerId);
            result[i] = entry.vertex();
        }
        return result;
    }

    public long[] getAllEdgeHandles(long id, long typeId, String predicate, int[] kinds, int[] ordinals)
    {
        List<Entry> edges = limit(select(connector(id), 0, new Filter(typeId, predicate, kinds, true)), ordinals);
        return handles(edges, ordinals);
    }

    public Object[] getAllEdges(long id, long typeId, String predicate, int[] kinds, long[] arrayIds, int[] ordinals)
    {
        List<Entry> edges = select(connector(id), 0, new Filter(typeId, predicate, kinds, true));
        return edgeObjects(limit(limit(edges, arrayIds), ordinals), arrayIds, ordinals);
    }

    public long[] getAllNeighborHopHandles(long id, long typeId, String predicate, int[] kinds, int[] ordinals)
    {
        List<Entry> hops = limit(select(connector(id), 0, new Filter(typeId, predicate, kinds, true)), ordinals);
        long[] result = new long[hops.size() * 2];
        for (int i = 0; i < hops.size(); i++)
        {
            Entry entry = hops.get(i);
            result[2 * i] = entry.chunkId;
            result[2 * i + 1] = entry.peerId;
            put(ordinals, i, entry.index);
        }
        return result;
    }

    public Object[] getAllNeighborHops(long id, long typeId, String predicate, int[] kinds, long[] arrayIds,
                                       int[] ordinals, long[] peerIds)
    {
        List<Entry> hops = select(connector(id), 0, new Filter(typeId, predicate, kinds, true));
        hops = limit(limit(limit(hops, arrayIds), ordinals), peerIds);
        Object[] result = new Object[hops.size() * 2];
        for (int i = 0; i < hops.size(); i++)
        {
            Entry entry = hops.get(i);
            put(arrayIds, i, entry.chunkId);
            put(ordinals, i, entry.index);
            put(peerIds, i, entry.peerId);
            result[2 * i] = entry.edge();
            result[2 * i + 1] = entry.vertex();
        }
        return result;
    }

    public long[] getAllEdgeHandlesToNeighbor(long id, long peerId, long typeId, String predicate, int[] kinds,
                                              int[] ordinals)
    {
        List<Entry> edges = select(connector(id), peerId, new Filter(typeId, predicate, kinds, true));
        return handles(limit(edges, ordinals), ordinals);
    }

    public Object[] getAllEdgesToNeighbor(long id, long peerId, long typeId, String predicate, int[] kinds,
                                          long[] arrayIds, int[] ordinals)
    {
        List<Entry> edges = select(connector(id), peerId, new Filter(typeId, predicate, kinds, true));
        return edgeObjects(limit(limit(edges, arrayIds), ordinals), arrayIds, ordinals);
    }

    // ------------------------------------------------------------------------------------------
    // Adding and removing entries

    /** Appends one entry to the connector's newest chunk, starting a new chunk when it is full. */
    private void addEntry(ObjectivityConnector connector, ObjectivityConnector peer, ooObj edge, short weight,
                          long edgeTypeNumber, int kind, int storageOption)
    {
        connector.fetch();
        int edgeCount = getInt(EDGE_COUNT, connector);

        MultiVArrayChunk head = head(connector);
        if (head == null || size(head) >= capacity(head))
            head = newHeadChunk(connector, head, storageOption, edgeCount);

        int slot = size(head);
        head.markModified();
        peers(head).setAt(peer, slot);
        edges(head).setAt(edge, slot);
        flags(head)[slot] = encodeFlags(weight, edgeTypeNumber, kind);
        setShort(INSERT_AT, head, (short) (slot + 1));

        connector.markModified();
        setInt(EDGE_COUNT, connector, edgeCount + 1);
    }

    private MultiVArrayChunk newHeadChunk(ObjectivityConnector connector, MultiVArrayChunk previous,
                                          int storageOption, int edgeCount)
    {
        int capacity;
        if (storageOption == STORAGE_MULTI_FIXED || storageOption == STORAGE_EMBEDDED_FIXED)
            capacity = (previous == null) ? FIXED_FIRST_CAPACITY : FIXED_NEXT_CAPACITY;
        else
            capacity = Math.min(VARRAY_MAX_CAPACITY, Math.max(VARRAY_MIN_CAPACITY, edgeCount));

        MultiVArrayChunk chunk = new MultiVArrayChunk();
        setObject(FLAGS, chunk, new int[capacity]);
        setShort(INSERT_AT, chunk, (short) 0);
        chunk.persist(new PlacementConditions(null, connector));
        chunk.markModified();
        peers(chunk).resize(capacity);
        edges(chunk).resize(capacity);
        if (previous != null)
            new Ref<ooObj>(chunk, "previous").setObject(previous);

        connector.markModified();
        new Ref<ooObj>(connector, "edgeDetail").setObject(chunk);
        return chunk;
    }

    /** Removes the edge's entry from the connector if it still exists there. */
    private void disconnectFrom(long connectorId, long edgeId)
    {
        if (connectorId == 0)
            return;
        Object found;
        try
        {
            found = objectFrom(connectorId);
        }
        catch (ObjectNotFoundException | ObjectIsDeadException e)
        {
            return;
        }
        if (found instanceof ObjectivityConnector)
            disconnect((ObjectivityConnector) found, edgeId);
    }

    /**
     * Moves the newest chunk's last entry into the removed entry's slot, shrinks the newest chunk,
     * drops it when it is empty and lowers the edge count, as MultiVArrayChunk.removeEdge and
     * ObjectivityConnector.disconnect do.
     */
    private boolean disconnect(ObjectivityConnector connector, long edgeId)
    {
        MultiVArrayChunk head = dropEmptyHeads(connector);
        if (head == null)
            return false;

        Entry hole = findEdgeFromTop(head, edgeId);
        if (hole == null)
            return false;

        int last = size(head) - 1;
        VArray<ooObj> headPeers = peers(head);
        VArray<ooObj> headEdges = edges(head);
        int[] headFlags = flags(head);

        if (hole.chunk != head || hole.index != last)
        {
            Object lastPeer = headPeers.getAt(last);
            Object lastEdge = headEdges.getAt(last);
            int lastFlag = headFlags[last];
            hole.chunk.markModified();
            peers(hole.chunk).setAt((ooObj) lastPeer, hole.index);
            edges(hole.chunk).setAt((ooObj) lastEdge, hole.index);
            flags(hole.chunk)[hole.index] = lastFlag;
        }

        head.markModified();
        headPeers.setAt(null, last);
        headEdges.setAt(null, last);
        headFlags[last] = 0;
        setShort(INSERT_AT, head, (short) last);

        connector.fetch();
        connector.markModified();
        setInt(EDGE_COUNT, connector, Math.max(0, getInt(EDGE_COUNT, connector) - 1));

        dropEmptyHeads(connector);
        return true;
    }

    /** Unlinks and deletes empty newest chunks; returns the first non-empty one, or null. */
    private MultiVArrayChunk dropEmptyHeads(ObjectivityConnector connector)
    {
        MultiVArrayChunk head = head(connector);
        while (head != null && size(head) == 0)
        {
            long previousId = previousId(head);
            MultiVArrayChunk previous = (previousId == 0) ? null : chunk(previousId);
            connector.markModified();
            new Ref<ooObj>(connector, "edgeDetail").setObject(previous);
            head.delete();
            head = previous;
        }
        return head;
    }

    private void deleteQuietly(long id)
    {
        Object found;
        try
        {
            found = objectFrom(id);
        }
        catch (ObjectNotFoundException | ObjectIsDeadException e)
        {
            return;
        }
        if (found instanceof ooObj)
        {
            try
            {
                ((ooObj) found).delete();
            }
            catch (ObjectIsDeadException e)
            {
                // already gone
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Lookups

    /** The entry holding the edge, newest chunk first and each chunk from its first slot. */
    private Entry findEdge(ObjectivityConnector connector, long edgeId)
    {
        if (edgeId == 0)
            return null;
        for (MultiVArrayChunk chunk = head(connector); chunk != null; chunk = previous(chunk))
        {
            VArray<ooObj> edges = edges(chunk);
            int size = size(chunk);
            for (int i = 0; i < size; i++)
            {
                if (longOf(edges.getOidAt(i)) == edgeId)
                    return new Entry(chunk, i);
            }
        }
        return null;
    }

    /** As findEdge, but each chunk is searched from its last slot, like the removal template. */
    private Entry findEdgeFromTop(MultiVArrayChunk head, long edgeId)
    {
        if (edgeId == 0)
            return null;
        for (MultiVArrayChunk chunk = head; chunk != null; chunk = previous(chunk))
        {
            VArray<ooObj> edges = edges(chunk);
            for (int i = size(chunk) - 1; i >= 0; i--)
            {
                if (longOf(edges.getOidAt(i)) == edgeId)
                    return new Entry(chunk, i);
            }
        }
        return null;
    }

    /** The first entry to the peer, newest chunk first and each chunk from its first slot. */
    private Entry findPeer(ObjectivityConnector connector, long peerId)
    {
        if (peerId == 0)
            return null;
        for (MultiVArrayChunk chunk = head(connector); chunk != null; chunk = previous(chunk))
        {
            VArray<ooObj> peers = peers(chunk);
            int size = size(chunk);
            for (int i = 0; i < size; i++)
            {
                if (longOf(peers.getOidAt(i)) == peerId)
                    return new Entry(chunk, i);
            }
        }
        return null;
    }

    /** Every entry to the peer, in the order of findPeer. */
    private List<Entry> entriesToPeer(ObjectivityConnector connector, long peerId)
    {
        List<Entry> result = new ArrayList<Entry>();
        if (peerId == 0)
            return result;
        for (MultiVArrayChunk chunk = head(connector); chunk != null; chunk = previous(chunk))
        {
            VArray<ooObj> peers = peers(chunk);
            int size = size(chunk);
            for (int i = 0; i < size; i++)
            {
                if (longOf(peers.getOidAt(i)) == peerId)
                    result.add(new Entry(chunk, i));
            }
        }
        return result;
    }

    /** The entries, in iteration order, that pass the filter (and lead to the peer when peerId != 0). */
    private List<Entry> select(ObjectivityConnector connector, long peerId, Filter filter)
    {
        List<Entry> result = new ArrayList<Entry>();
        Cursor cursor = new Cursor(connector);
        for (Entry entry = cursor.next(); entry != null; entry = cursor.next())
        {
            if (peerId != 0 && entry.peerId != peerId)
                continue;
            if (filter == null || filter.accept(entry))
                result.add(entry);
        }
        return result;
    }

    /** One qualifying entry per distinct neighbour, in iteration order. */
    private List<Entry> distinctNeighbors(long id, long typeId, String predicate, int[] kinds)
    {
        Filter filter = new Filter(typeId, predicate, kinds, true);
        Map<Long, Entry> neighbors = new LinkedHashMap<Long, Entry>();
        Cursor cursor = new Cursor(connector(id));
        for (Entry entry = cursor.next(); entry != null; entry = cursor.next())
        {
            if (entry.peerId == 0 || neighbors.containsKey(entry.peerId))
                continue;
            if (filter.accept(entry))
                neighbors.put(entry.peerId, entry);
        }
        return new ArrayList<Entry>(neighbors.values());
    }

    private long[] handles(List<Entry> entries, int[] ordinals)
    {
        long[] result = new long[entries.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = entries.get(i).chunkId;
            put(ordinals, i, entries.get(i).index);
        }
        return result;
    }

    private Object[] edgeObjects(List<Entry> entries, long[] arrayIds, int[] ordinals)
    {
        Object[] result = new Object[entries.size()];
        for (int i = 0; i < result.length; i++)
        {
            Entry entry = entries.get(i);
            put(arrayIds, i, entry.chunkId);
            put(ordinals, i, entry.index);
            result[i] = entry.edge();
        }
        return result;
    }

    /** Keeps no more results than the caller's output array can hold. */
    private static List<Entry> limit(List<Entry> entries, Object outputArray)
    {
        if (outputArray == null)
            return entries;
        int length = java.lang.reflect.Array.getLength(outputArray);
        return (entries.size() <= length) ? entries : entries.subList(0, length);
    }

    private static long answer(Entry entry, int[] ordinals)
    {
        put(ordinals, 0, (entry == null) ? 0 : entry.index);
        return (entry == null) ? 0 : entry.chunkId;
    }

    private static void put(long[] array, int index, long value)
    {
        if (array != null && index < array.length)
            array[index] = value;
    }

    private static void put(int[] array, int index, int value)
    {
        if (array != null && index < array.length)
            array[index] = value;
    }

    // ------------------------------------------------------------------------------------------
    // Iterators

    private long register(EdgeIterator iterator)
    {
        long handle = NEXT_ITERATOR.getAndIncrement();
        iterators.put(handle, iterator);
        return handle;
    }

    /** The iterator's next entry; an exhausted iterator is forgotten, as if closed. */
    private Entry nextEntry(long handle)
    {
        EdgeIterator iterator = iterators.get(handle);
        if (iterator == null)
            return null;
        Entry entry = iterator.next();
        if (entry == null)
            iterators.remove(handle);
        return entry;
    }

    private final class EdgeIterator
    {
        private final Cursor cursor;
        private final Filter filter;
        private final long peerId;

        EdgeIterator(Cursor cursor, Filter filter, long peerId)
        {
            this.cursor = cursor;
            this.filter = filter;
            this.peerId = peerId;
        }

        Entry next()
        {
            for (Entry entry = cursor.next(); entry != null; entry = cursor.next())
            {
                if (peerId != 0 && entry.peerId != peerId)
                    continue;
                if (filter == null || filter.accept(entry))
                    return entry;
            }
            return null;
        }
    }

    /**
     * Walks a connector's entries newest chunk first, each chunk from its highest filled slot down.
     * Entries only move down when one is removed, so a removal during the walk skips nothing. The
     * older chunk is noted on entering a chunk, since an emptied newest chunk may be deleted.
     */
    private final class Cursor
    {
        private MultiVArrayChunk chunk;
        private long previousId;
        private int index;

        Cursor(ObjectivityConnector connector)
        {
            enter(head(connector));
        }

        private void enter(MultiVArrayChunk next)
        {
            chunk = next;
            if (chunk != null)
            {
                previousId = previousId(chunk);
                index = size(chunk) - 1;
            }
        }

        Entry next()
        {
            while (chunk != null)
            {
                int size;
                try
                {
                    size = size(chunk);
                }
                catch (ObjectIsDeadException | ObjectNotFoundException e)
                {
                    // the chunk was emptied and dropped during the walk
                    size = 0;
                }
                if (index >= size)
                    index = size - 1;
                if (index >= 0)
                    return new Entry(chunk, index--);
                enter((previousId == 0) ? null : chunk(previousId));
            }
            return null;
        }
    }

    /** One slot of a chunk, with its edge and neighbour vertex loaded on demand. */
    private final class Entry
    {
        final MultiVArrayChunk chunk;
        final long chunkId;
        final int index;
        final int flag;
        final long peerId;
        final long edgeId;
        private Object edge;
        private boolean edgeLoaded;
        private Object vertex;
        private boolean vertexLoaded;

        Entry(MultiVArrayChunk chunk, int index)
        {
            this.chunk = chunk;
            this.chunkId = idOf(chunk);
            this.index = index;
            this.flag = flags(chunk)[index];
            this.peerId = longOf(peers(chunk).getOidAt(index));
            this.edgeId = longOf(edges(chunk).getOidAt(index));
        }

        int kind()
        {
            return flag & 0x3;
        }

        Object edge()
        {
            if (!edgeLoaded)
            {
                edge = edges(chunk).getAt(index);
                edgeLoaded = true;
            }
            return edge;
        }

        Object vertex()
        {
            if (!vertexLoaded)
            {
                vertex = (peerId == 0) ? null : new Ref<ooObj>(connector(peerId), "vertex").getObject();
                vertexLoaded = true;
            }
            return vertex;
        }
    }

    /**
     * Edge kinds, a class (with its subclasses) and a predicate. An entry passes if its edge is of the
     * class and satisfies the predicate or, when the neighbour may be tested as well, if its neighbour
     * vertex does; edge and vertex classes are disjoint, so the class picks the side.
     */
    private final class Filter
    {
        private final long typeId;
        private final String predicate;
        private final int[] kinds;
        private final boolean orNeighbor;
        private ObjectQualifier qualifier;

        Filter(long typeId, String predicate, int[] kinds, boolean orNeighbor)
        {
            this.typeId = typeId;
            this.predicate = (predicate == null || predicate.trim().isEmpty()) ? null : predicate;
            this.kinds = kinds;
            this.orNeighbor = orNeighbor;
        }

        boolean accept(Entry entry)
        {
            if (kinds != null)
            {
                boolean allowed = false;
                for (int kind : kinds)
                    allowed |= (kind == entry.kind());
                if (!allowed)
                    return false;
            }
            if (typeId <= 0 && predicate == null)
                return true;
            if (matches(edgeOf(entry)))
                return true;
            return orNeighbor && matches(vertexOf(entry));
        }

        private boolean matches(Object object)
        {
            if (object == null)
                return false;
            if (typeId > 0 && !isOfType(object, typeId))
                return false;
            if (predicate == null)
                return true;
            if (qualifier == null)
                qualifier = new ObjectQualifier(typeId, predicate);
            return qualifier.doesQualify(object);
        }

        private Object edgeOf(Entry entry)
        {
            try
            {
                return entry.edge();
            }
            catch (ObjectNotFoundException | ObjectIsDeadException e)
            {
                return null;
            }
        }

        private Object vertexOf(Entry entry)
        {
            try
            {
                return entry.vertex();
            }
            catch (ObjectNotFoundException | ObjectIsDeadException e)
            {
                return null;
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Types

    /** True when the object's class, or one of its persistent superclasses, has the type number. */
    private boolean isOfType(Object object, long typeId)
    {
        for (Class<?> type = object.getClass(); type != null && type != ooObj.class && ooObj.class.isAssignableFrom(type);
             type = type.getSuperclass())
        {
            if (typeNumber(type) == typeId)
                return true;
        }
        return false;
    }

    private long typeNumber(Class<?> type)
    {
        Long known = typeNumbers.get(type);
        if (known == null)
        {
            long number;
            try
            {
                number = d_Module.typeNumberOf(type);
            }
            catch (RuntimeException e)
            {
                number = -1;
            }
            known = number;
            typeNumbers.put(type, known);
        }
        return known;
    }

    private static int encodeFlags(short weight, long typeNumber, int kind)
    {
        int type = (int) ((typeNumber - BASE_TYPE_NUMBER) & 0x3FFF);
        return (weight << 16) | (type << 2) | (kind & 0x3);
    }

    private static int opposite(int kind)
    {
        switch (kind)
        {
            case KIND_OUTGOING: return KIND_INCOMING;
            case KIND_INCOMING: return KIND_OUTGOING;
            case KIND_BIDIRECTIONAL: return KIND_BIDIRECTIONAL;
            case KIND_ONEWAY:
            default: return -1;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Objects and ids

    private ooFDObj fd()
    {
        Session current = Session.getCurrent();
        return ((current != null) ? current : session).getFD();
    }

    private Object objectFrom(long id)
    {
        return fd().objectFrom(oidOf(id));
    }

    private ObjectivityConnector connector(long id)
    {
        Object found = objectFrom(id);
        if (!(found instanceof ObjectivityConnector))
            throw new ObjyRuntimeException(NOT_A_CONNECTOR);
        return (ObjectivityConnector) found;
    }

    private MultiVArrayChunk chunk(long id)
    {
        Object found = objectFrom(id);
        if (!(found instanceof MultiVArrayChunk))
            throw new ObjyRuntimeException(NOT_A_CHUNK);
        return (MultiVArrayChunk) found;
    }

    private ooObj edgeObject(long id)
    {
        Object found = objectFrom(id);
        if (!(found instanceof ObjectivityEdge))
            throw new ObjyRuntimeException("The object handle is not of type 'ObjectivityEdge'");
        return (ooObj) found;
    }

    private static long idOf(ooObj object)
    {
        return object.getPersistor().connectionId();
    }

    /** The long form of an id: slot<<48 | page<<32 | oc<<16 | db; 0 for none. */
    private static long longOf(com.objy.db.app.ooId oid)
    {
        if (oid == null)
            return 0;
        return ((long) (oid.getSlot() & 0xFFFF) << 48) | ((long) (oid.getPage() & 0xFFFF) << 32)
            | ((long) (oid.getOC() & 0xFFFF) << 16) | (long) (oid.getDB() & 0xFFFF);
    }

    private static ooId oidOf(long id)
    {
        return new ooId((int) (id & 0xFFFF), (int) ((id >> 16) & 0xFFFF), (int) ((id >> 32) & 0xFFFF),
                        (int) ((id >> 48) & 0xFFFF), 0L);
    }

    // ------------------------------------------------------------------------------------------
    // Chunk and connector state

    private static MultiVArrayChunk head(ObjectivityConnector connector)
    {
        return (MultiVArrayChunk) new Ref<ooObj>(connector, "edgeDetail").getObject();
    }

    private static MultiVArrayChunk previous(MultiVArrayChunk chunk)
    {
        return (MultiVArrayChunk) new Ref<ooObj>(chunk, "previous").getObject();
    }

    private static long previousId(MultiVArrayChunk chunk)
    {
        return longOf(new Ref<ooObj>(chunk, "previous").getOid());
    }

    private static VArray<ooObj> peers(MultiVArrayChunk chunk)
    {
        return new VArray<ooObj>(chunk, "peers");
    }

    private static VArray<ooObj> edges(MultiVArrayChunk chunk)
    {
        return new VArray<ooObj>(chunk, "edges");
    }

    private static int size(MultiVArrayChunk chunk)
    {
        chunk.fetch();
        return getShort(INSERT_AT, chunk);
    }

    private static int capacity(MultiVArrayChunk chunk)
    {
        int[] flags = flags(chunk);
        return (flags == null) ? 0 : flags.length;
    }

    private static int[] flags(MultiVArrayChunk chunk)
    {
        chunk.fetch();
        try
        {
            return (int[]) FLAGS.get(chunk);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static void checkSlot(MultiVArrayChunk chunk, int index)
    {
        if (index < 0 || index >= size(chunk))
            throw new IndexOutOfBoundsException("Slot " + index + " is not filled in the edge chunk");
    }

    private static Field field(Class<?> owner, String name)
    {
        try
        {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        }
        catch (NoSuchFieldException e)
        {
            throw new IllegalStateException("No field " + name + " in " + owner.getName(), e);
        }
    }

    private static short getShort(Field field, Object owner)
    {
        try
        {
            return field.getShort(owner);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static int getInt(Field field, Object owner)
    {
        try
        {
            return field.getInt(owner);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static void setShort(Field field, Object owner, short value)
    {
        try
        {
            field.setShort(owner, value);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static void setInt(Field field, Object owner, int value)
    {
        try
        {
            field.setInt(owner, value);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static void setObject(Field field, Object owner, Object value)
    {
        try
        {
            field.set(owner, value);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
