/*
 * Shared constants for the distributed placement: the property scope names, the keys read for
 * pipelining settings, and the default values for those settings.
 */
package com.solnevia.impl.plugins.pbp;

import com.solnevia.impl.DataGroups;

public class Definitions
{
    /**
     * Multiplier for turning kilobyte figures into bytes.
     */
    public static final int KB_AS_BYTES = 1024;

    public static final String PROPERTY_CONFIG_SCOPE = "Placement.Distributed";

    public static final String PIPELINE_CONFIG_SCOPE = "Pipelining";
    /**
     * Joins the vertex, edge and connector data-group names into one comma-separated string.
     */
    public static final String PIPELINE_DEFAULT_GROUPS = DataGroups.VERTEX 
        + "," + DataGroups.EDGE
        + "," + DataGroups.CONNECTOR;
    public static final String PIPELINE_GROUP_KEYS = "Groups";
    public static final String PIPELINE_TARGET_CLASS = "TargetClass";

    public static final String PIPELINE_ENABLED = "EnablePipelining";
    public static final String PIPELINE_CONTAINERS = "PipelinesPerStorageLocation";        
    public static final String PIPELINE_SIZE_RANGE = "PipelineSizeRange";
    public static final String INIT_PIPELINE_CONT_COUNT = "InitialPipelineContainerCount";                
    public static final String PIPELINE_TIMEOUT = "MaxTimeInPipeline";
    public static final String PROPERTY_NAME_MODE = "Mode";
    /**
     * Default value for the Mode property key above.
     */
    public static final String DEFAULT_MODE = "READ";
    
    public static final boolean DEFAULT_PIPELINE_IS_ENABLED = true;
    public static final int DEFAULT_PIPELINE_CONTS_PER_PIPE = 2;
    public static final int DEFAULT_PIPELINE_LOW_COUNT = 1000;
    public static final int DEFAULT_PIPELINE_HIGH_COUNT = 10000;
    /**
     * This default is expressed in milliseconds.
     */
    public static final int DEFAULT_PIPELINE_TTL_MS = 10000;
    public static final int DEFAULT_RETRIES_FOR_PIPELINE = 10;
    
}
