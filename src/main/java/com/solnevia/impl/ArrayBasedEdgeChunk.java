package com.solnevia.impl;

/**
 * Common code shared by those edge chunks that are array based
 *
 */

public abstract class ArrayBasedEdgeChunk extends FlexibleEdgeChunk {

    // The index in the arrays where the next edge will be inserted
    protected short insertAt = 0;

}
