// Stand-in for the host object-database API: a path found by a navigation, as object ids.
package com.objy.ra;

public class PathObjects
{
    private static final String ISSUE = "Host stand-in: the navigation engine, with path match, views and result handlers";

    /** The ids along the path: edge, vertex object, edge, vertex object, ... */
    public long[] getPathObjectArray() { throw new UnsupportedOperationException(ISSUE); }
}
