// Stand-in for the host object-database API: a navigation policy that caps the number of hops in a path.
package com.objy.ra.navigation.policies;

public class MaximumPathDepthPolicy extends NavigationPolicy
{
    private final long maximumDepth;

    public MaximumPathDepthPolicy(long maximumDepth)
    {
        this.maximumDepth = maximumDepth;
    }

    /** The most edges a path may have. */
    public long getMaximumDepth()
    {
        return maximumDepth;
    }
}
