// Stand-in for the host object-database API: a navigation policy naming the edge kinds to follow (bit mask).
package com.objy.ra.navigation.policies;

public class EdgeTraversalPolicy extends NavigationPolicy
{
    private final byte edgeKinds;

    public EdgeTraversalPolicy(byte edgeKinds)
    {
        this.edgeKinds = edgeKinds;
    }
}
