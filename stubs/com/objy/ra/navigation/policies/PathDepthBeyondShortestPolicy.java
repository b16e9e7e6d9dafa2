// Stand-in for the host object-database API: a navigation policy limiting search depth beyond the shortest path found.
package com.objy.ra.navigation.policies;

public class PathDepthBeyondShortestPolicy extends NavigationPolicy
{
    private final long depthBeyondShortest;

    public PathDepthBeyondShortestPolicy(long depthBeyondShortest)
    {
        this.depthBeyondShortest = depthBeyondShortest;
    }

    /** How many edges a path may have beyond the shortest result found. */
    public long getDepthBeyondShortest()
    {
        return depthBeyondShortest;
    }
}
