package com.solnevia;

/**
 * The EdgeDirection enumeration specifies directionality for all edges in SolneVia.
 * Some operations require an edge direction (as opposed to kind) to resolve
 * the intent of any given operation.
 */
public enum EdgeDirection
{
    /**
     * Signifies that the direction is outgoing from the vertex being
     * used in an operation. In the case of traversing edges this
     * means any source vertex will traverse OUTGOING edges to find
     * target vertices.
     */
    OUTGOING,
    
    /**
     * Signifies that the direction is incoming to the vertex being
     * used in an operation. In the case of traversing edges this
     * means any target vertex will traverse INCOMING edges to find
     * source vertices.
     */
    INCOMING,
    
    /**
     * Signifies that the direction is both incoming and outgoing to
     * the vertex being used in an operation. In the case of traversing
     * edges this means any target and source vertex will traverse
     * INCOMING and OUTGOING edges to find source and target vertices
     * respectively.
     */
    BOTH;

    /**
     * For OUTGOING will return INCOMING, for INCOMING will return OUTGOING
     * and for BOTH will return BOTH.
     * 
     * @return the opposite edge direction to this one.
     */
    public EdgeDirection opposite()
    {
        // BOTH is its own opposite, so calling opposite() twice always gives back the starting
        // direction.
        switch (this)
        {
            case OUTGOING: return INCOMING;
            case INCOMING: return OUTGOING;
            // Only BOTH reaches here among the current constants. Any constant added later would
            // also map to BOTH.
            default: return BOTH;
        }
    }
}
