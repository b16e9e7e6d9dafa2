package com.solnevia;

/**
 * Each edge kind has an associated edge handle. Handles represent "virtual" edges
 * for navigating the graph and performing operations on edges from a
 * source vertex.
 * 
 * @see #getEdge()
 * @see #getPeer()
 * @see #getKind()
 * @see VertexHandle
 */
public interface EdgeHandle extends ElementHandle
{
    /**
     * @return the type of the edge represented by the handle
     */
    EdgeKind getKind();

    /**
     * @return the edge associated with this handle
     */
    Edge getEdge();

    /**
     * @return the handle on the opposite end of the edge (the peer vertex)
     */
    VertexHandle getPeer();

    /**
     * @return the handle's edge's weight
     */
    short getWeight();
    
    /**
     * Sets the handle's edge's weight.
     */
    void setWeight(short weight);

    /**
     * Sets the provided weight for the handle's edge in the given direction.
     *
     * @param weight the weight to set
     * @param edgeDirection the direction the weight applies to
     */
    void setWeight(short weight, EdgeDirection edgeDirection);
}
