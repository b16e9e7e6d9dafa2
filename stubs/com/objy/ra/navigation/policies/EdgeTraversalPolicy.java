// Stand-in for the host object-database API: a navigation policy naming the edge kinds to follow (bit mask).
package com.objy.ra.navigation.policies;

public class EdgeTraversalPolicy extends NavigationPolicy
{
    /** Follow edges that are one-way from the vertex. */
    public static final byte ONEWAY = 0x01;
    /** Follow edges that come into the vertex. */
    public static final byte INCOMING = 0x02;
    /** Follow edges that go out of the vertex. */
    public static final byte OUTGOING = 0x04;
    /** Follow edges that go both ways. */
    public static final byte BIDIRECTIONAL = 0x08;

    private final byte edgeKinds;

    public EdgeTraversalPolicy(byte edgeKinds)
    {
        this.edgeKinds = edgeKinds;
    }

    /** The bit mask of the kinds to follow (ONEWAY, INCOMING, OUTGOING, BIDIRECTIONAL). */
    public byte getEdgeKinds()
    {
        return edgeKinds;
    }
}
