// Stand-in for the host object-database API: a path found by a navigation.
package com.objy.ra;

import com.objy.pm.ooId;

/**
 * A path as the ids of its steps. The origin vertex is not a step: a path of one hop has size 1.
 * The navigation gives its handlers and qualifiers a fresh copy each time, so one may keep it.
 */
public class Path
{
    private final ooId[][] steps;

    /** Stand-in: built by the navigation. One row per step: [0] the edge, [1] the vertex object. */
    public Path(ooId[][] steps)
    {
        this.steps = (steps == null) ? new ooId[0][] : steps;
    }

    /** The number of steps (edges). */
    public long size()
    {
        return steps.length;
    }

    /** One row per step: [0] the edge, [1] the vertex object (not its connector). */
    public ooId[][] getAllPathStepObjects()
    {
        ooId[][] copy = new ooId[steps.length][];
        for (int step = 0; step < steps.length; step++)
            copy[step] = new ooId[] { steps[step][0], steps[step][1] };
        return copy;
    }
}
