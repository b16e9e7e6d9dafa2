// Stand-in for the host object-database API: a navigation policy capping the memory, in bytes, a navigation may use.
package com.objy.ra.navigation.policies;

public class MaximumMemoryUsePolicy extends NavigationPolicy
{
    private final long maximumMemory;

    public MaximumMemoryUsePolicy(long maximumMemory)
    {
        this.maximumMemory = maximumMemory;
    }

    /** The memory cap in bytes (the stand-in does not enforce it). */
    public long getMaximumMemory()
    {
        return maximumMemory;
    }
}
