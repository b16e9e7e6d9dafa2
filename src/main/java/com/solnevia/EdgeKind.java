package com.solnevia;

/**
 * ENUM containing the types of edges available in an SolneVia instance.
 */
public enum EdgeKind
{
    /**
     * Signifies the edge is one-way 
     */
    ONEWAY,
    
    /**
     * Signifies an edge that is INCOMING to a vertex
     */
    INCOMING,
    
    /**
     * Signifies an edge that is OUTGOING from a vertex
     */
    OUTGOING,
    
    /**
     * Signifies an edge that is both INCOMING and OUTGOING from a
     * vertex. This can be thought of as a regular graph edge having both
     * incoming and an outgoing edge representation within its source and
     * target vertices.
     */
    BIDIRECTIONAL;

    /**
     * For OUTGOING will return INCOMING, for INCOMING will return OUTGOING
     * and for BIDIRECTIONAL will return BIDIRECTIONAL. For ONEWAY edges null will be returned.
     * 
     * @return the opposite edge kind to this one.
     */
    public EdgeKind opposite()
    {
        // Unlike EdgeDirection.opposite(), this can return null. Callers must check the result
        // before using it.
        switch (this)
        {
            case OUTGOING: return INCOMING;
            case INCOMING: return OUTGOING;
            case BIDIRECTIONAL: return BIDIRECTIONAL;
            // Only ONEWAY reaches here among the current constants.
            default: return null;
        }
    }
}
