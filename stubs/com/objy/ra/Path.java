// Stand-in for the host object-database API: a path found by a navigation.
package com.objy.ra;

import com.objy.pm.ooId;

public class Path
{
    private static final String ISSUE = "Host stand-in: the navigation engine, with path match, views and result handlers";

    public long size() { throw new UnsupportedOperationException(ISSUE); }

    /** One row per step: [0] the edge, [1] the vertex object. */
    public ooId[][] getAllPathStepObjects() { throw new UnsupportedOperationException(ISSUE); }
}
