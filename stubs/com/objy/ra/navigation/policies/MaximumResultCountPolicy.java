// Stand-in for the host object-database API: a navigation policy that stops after a number of results.
package com.objy.ra.navigation.policies;

public class MaximumResultCountPolicy extends NavigationPolicy
{
    private final long maximumResults;

    public MaximumResultCountPolicy(long maximumResults)
    {
        this.maximumResults = maximumResults;
    }

    /** The most results reported. */
    public long getMaximumResultCount()
    {
        return maximumResults;
    }
}
