/*
 * Four plain constants with no fields or methods; their ordinals follow the declared order.
 */
package com.solnevia.impl.plugins.pbp.pipelining;

public enum PipelineState
{
    AVAILABLE, USED, READY, PROCESSING;
}
