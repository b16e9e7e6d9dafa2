// Stand-in for the host object-database API: a navigation policy capping the breadth of a navigation.
package com.objy.ra.navigation.policies;

public class MaximumBreadthPolicy extends NavigationPolicy
{
    private final long maximumBreadth;

    public MaximumBreadthPolicy(long maximumBreadth)
    {
        this.maximumBreadth = maximumBreadth;
    }
}
