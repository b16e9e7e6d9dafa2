package com.solnevia.impl;

import com.solnevia.EdgeKind;
import com.objy.db.app.ooObj;
import com.objy.db.internal.Ref;

/** 
 * Base class of edge chunks that allows edges of different representation to link together.
 * 
 * Provides definitions for use across chunk types.
 *
 */

public abstract class FlexibleEdgeChunk extends ooObj
{
    /**
     * Flags layout: weight in the top 16 bits, type in bits 15-2, kind code in bits 1-0.
     */
    final protected static int WEIGHT_MASK      = 0xFFFF0000;			// Bit 31-16, most significant first
    final protected static int TYPE_MASK        = 0x0000FFFC;           // Bits 15-2, most significant first
    final protected static int KIND_MASK        = 0x00000003;  //  bits 1-0   OR:11
    
    protected Ref<FlexibleEdgeChunk> previous = null;
    
    protected Ref<FlexibleEdgeChunk> next = null;

    /**
     * Inputs are not masked, so a type wider than 14 bits spills into the weight. Example: weight
     * 3, type 5, kind code 1 gives 196608 | 20 | 1 = 196629.
     */
    protected static int encodeFlags( int weight, int type, EdgeKind kind ) 
    {
        return ( (weight << 16) |
                 (type << 2)    | 
                 ( ObjectivityUtilities.encodeEdgeKind(kind) ) );
    }
    
}
