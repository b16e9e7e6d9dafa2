package com.solnevia;

/**
 * The Edge interface defines the methods available when working with edges in graph
 * databases. All edges implement this interface.
 */
public interface Edge extends Element
{
    /**
     * @return the handle to the vertex on the originating (or "from") side of the edge
     */
    VertexHandle getOrigin();

    /**
     * @return the handle to the vertex on the target (or "to") side of the edge
     */
    VertexHandle getTarget();

    /**
     * @param weight the weight to be used by this Edge during certain navigation operations.
     */
    void setWeight(short weight);

    /**
     * @return the label of this edge
     */
    String getLabel();
}
