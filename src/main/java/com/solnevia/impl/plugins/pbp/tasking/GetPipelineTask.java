package com.solnevia.impl.plugins.pbp.tasking;

/**
 * Empty abstract base that groups the pipeline-fetching tasks under one PBPTask subtype.
 */
public abstract class GetPipelineTask<T> extends PBPTask<T>
{

}
