// Stand-in for the host object-database API: the native graph binding that stores and reads a vertex's edges.
package com.objy.pm;

import com.objy.db.app.Session;

public class IGBinding
{
    private static final String ISSUE = "Host stand-in: the native graph binding (edges and neighbours)";

    public IGBinding(Session session) { throw new UnsupportedOperationException(ISSUE); }

    public boolean canOpenObjects() { throw new UnsupportedOperationException(ISSUE); }

    public void setOpenObjects(boolean openObjects) { throw new UnsupportedOperationException(ISSUE); }

    // Writes. id, originId, targetId and peerId are connector ids (the vertex ids).

    public void initializeVertexConnector(long vertexId, long typeNumber, boolean preCreateChunk, int storageOption)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public void connectEdge(long originId, long targetId, long edgeId, short weight, short kind, int storageOption)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public void connectEdgeEndpoint(long id, long peerId, long edgeId, long edgeTypeNumber, short weight, byte kind,
                                    int storageOption)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public void lockEdgeArrays(long originId, long targetId) { throw new UnsupportedOperationException(ISSUE); }

    public void removeEdge(long edgeId) { throw new UnsupportedOperationException(ISSUE); }

    public void removeVertex(long id) { throw new UnsupportedOperationException(ISSUE); }

    public void deleteTasks(long[] taskIds) { throw new UnsupportedOperationException(ISSUE); }

    // One slot of an edge array (arrayId is the chunk's id, index the slot).

    public Object getEdgeAt(long arrayId, int index) { throw new UnsupportedOperationException(ISSUE); }

    public long getEdgeIdAt(long arrayId, int index) { throw new UnsupportedOperationException(ISSUE); }

    public long getEdgeTypeAt(long arrayId, int index) { throw new UnsupportedOperationException(ISSUE); }

    public int getKindAt(long arrayId, int index) { throw new UnsupportedOperationException(ISSUE); }

    public long getPeerIdAt(long arrayId, int index) { throw new UnsupportedOperationException(ISSUE); }

    public long getWeightAt(long arrayId, int index) { throw new UnsupportedOperationException(ISSUE); }

    public void setWeightAt(long arrayId, int index, short weight) { throw new UnsupportedOperationException(ISSUE); }

    // One vertex.

    public Object getVertex(long id) { throw new UnsupportedOperationException(ISSUE); }

    public long getVertexType(long id) { throw new UnsupportedOperationException(ISSUE); }

    public int getEdgeCount(long id) { throw new UnsupportedOperationException(ISSUE); }

    public long getConnectorId(long vertexObjectId) { throw new UnsupportedOperationException(ISSUE); }

    public String getHostnameForDatabaseId(int databaseId) { throw new UnsupportedOperationException(ISSUE); }

    // Lookups: an array id is returned and the slot is written to ordinals[0].

    public long findEdgeHandle(long id, long edgeId, int[] ordinals) { throw new UnsupportedOperationException(ISSUE); }

    public long findPeerEdgeHandle(long id, long edgeId, int[] ordinals)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public boolean isNeighbor(long id, long peerId) { throw new UnsupportedOperationException(ISSUE); }

    public long getEdgeHandleToNeighbor(long id, long peerId, int[] ordinals)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public Object getEdgeToNeighbor(long id, long peerId, long[] arrayIds, int[] ordinals)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public long getQualifiedEdgeToNeighbor(long id, long peerId, long typeId, String predicate)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public long[] getEdgeHandleToNeighbors(long id, long[] peerIds, int[] ordinals)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public Object[] getEdgeToNeighbors(long id, long[] peerIds, long[] arrayIds, int[] ordinals)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public long[] getQualifiedEdgeToNeighbors(long id, long[] peerIds, long[] typeIds, String[] predicates)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    // Iterators over a vertex's edges; kinds holds edge-kind ordinals, or is null for all.

    public long createEdgeIterator(long id) { throw new UnsupportedOperationException(ISSUE); }

    public long createEdgeIterator(long id, long peerId) { throw new UnsupportedOperationException(ISSUE); }

    public long createEdgeIterator(long id, long typeId, String predicate, int[] kinds)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public void handleItrClose(long iterator) { throw new UnsupportedOperationException(ISSUE); }

    public long getHandleIterNextEdge(long iterator, int[] ordinals) { throw new UnsupportedOperationException(ISSUE); }

    public Object getHandleIterNextEdge(long iterator, long[] arrayIds, int[] ordinals)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public long getHandleIterNextVertexIndex(long iterator, boolean option)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public Object getHandleIterNextVertex(long iterator, boolean option, long[] peerIds)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public long[] getHandleIterNextHopIndex(long iterator, int[] ordinals)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public Object[] getHandleIterNextHop(long iterator, long[] arrayIds, int[] ordinals, long[] peerIds)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    // Bulk reads of a vertex's neighbours, edges and hops.

    public long[] getAllNeighborHandles(long id, long typeId, String predicate, int[] kinds)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public Object[] getAllNeighbors(long id, long typeId, String predicate, int[] kinds, long[] peerIds)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public long[] getAllEdgeHandles(long id, long typeId, String predicate, int[] kinds, int[] ordinals)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public Object[] getAllEdges(long id, long typeId, String predicate, int[] kinds, long[] arrayIds, int[] ordinals)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public long[] getAllNeighborHopHandles(long id, long typeId, String predicate, int[] kinds, int[] ordinals)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public Object[] getAllNeighborHops(long id, long typeId, String predicate, int[] kinds, long[] arrayIds,
                                       int[] ordinals, long[] peerIds)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public long[] getAllEdgeHandlesToNeighbor(long id, long peerId, long typeId, String predicate, int[] kinds,
                                              int[] ordinals)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public Object[] getAllEdgesToNeighbor(long id, long peerId, long typeId, String predicate, int[] kinds,
                                          long[] arrayIds, int[] ordinals)
    {
        throw new UnsupportedOperationException(ISSUE);
    }
}
