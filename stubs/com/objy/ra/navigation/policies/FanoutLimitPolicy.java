// Stand-in for the host object-database API: a navigation policy capping the edges traversed from one object.
package com.objy.ra.navigation.policies;

public class FanoutLimitPolicy extends NavigationPolicy
{
    private final long fanoutLimit;

    public FanoutLimitPolicy(long fanoutLimit)
    {
        this.fanoutLimit = fanoutLimit;
    }

    /** The most steps taken out of one vertex. */
    public long getFanoutLimit()
    {
        return fanoutLimit;
    }
}
