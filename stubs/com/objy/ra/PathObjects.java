// Stand-in for the host object-database API: a path found by a navigation, as object ids.
package com.objy.ra;

/**
 * A path as long ids, handed over in bulk to a result handler in reverse mode.
 */
public class PathObjects
{
    private final long[] ids;

    /** Stand-in: built by the navigation from edge, vertex object, edge, vertex object, ... */
    public PathObjects(long[] ids)
    {
        this.ids = (ids == null) ? new long[0] : ids;
    }

    /** The ids along the path: edge, vertex object, edge, vertex object, ... (the origin is not included). */
    public long[] getPathObjectArray()
    {
        return ids.clone();
    }
}
