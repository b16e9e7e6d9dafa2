// Stand-in for the host object-database API: chooses the container new objects are clustered into.
package com.objy.db.app;

public class ClusterStrategy
{
    private static final String UNSUPPORTED = "Not in the stand-in: only the older placements and graph-index family, which current graphs never load, use this";

    private int containerPageLimit;
    private int priorityBits;

    public void setContainerPageLimit(int containerPageLimit)
    {
        this.containerPageLimit = containerPageLimit;
    }

    public void setPriorityBits(int priorityBits)
    {
        this.priorityBits = priorityBits;
    }

    /** Called by the host for a container to hold the object asking. */
    public ooContObj newContainer(Object requester) { throw new UnsupportedOperationException(UNSUPPORTED); }

    public long requestClusterNative(long clusNative, ooId near) { throw new UnsupportedOperationException(UNSUPPORTED); }

    public long clusterNative(long clusNative, ooId near) { throw new UnsupportedOperationException(UNSUPPORTED); }

    public boolean isTreeNode(long clusNative) { throw new UnsupportedOperationException(UNSUPPORTED); }
}
