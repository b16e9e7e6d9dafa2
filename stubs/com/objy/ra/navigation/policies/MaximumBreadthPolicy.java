// Stand-in for the host object-database API: a navigation policy capping the breadth of a navigation.
package com.objy.ra.navigation.policies;

public class MaximumBreadthPolicy extends NavigationPolicy
{
    private final long maximumBreadth;

    public MaximumBreadthPolicy(long maximumBreadth)
    {
        this.maximumBreadth = maximumBreadth;
    }

    /** The most steps taken at one path depth over the whole navigation. */
    public long getMaximumBreadth()
    {
        return maximumBreadth;
    }
}
