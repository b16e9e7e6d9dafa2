/*
 * Shared constants for distributed placement: a kilobyte size in bytes, the property scope and key
 * names under which pipelining settings are read, and default values for those settings. The
 * default pipeline groups reuse the connector data group name, and the default low and high
 * pipeline counts (1000 and 10000) bound the pipeline size range, with the low value below the
 * high one.
 */
package com.solnevia.impl.plugins.pwp;

import com.solnevia.impl.DataGroups;

public class Definitions
{
    // General definitions that apply across the storage host implementations
    public static final int KB_AS_BYTES = 1024;
    
    // Configuration related definitions
    public static final String PROPERTY_CONFIG_SCOPE = "Placement.Distributed";
    /**
     * Key names below are looked up within this pipelining scope rather than at the top level of
     * the placement properties.
     */
    public static final String PIPELINE_CONFIG_SCOPE = "Pipelining";
    public static final String PIPELINE_DEFAULT_GROUPS = DataGroups.CONNECTOR;
    public static final String PIPELINE_GROUP_KEYS = "Groups";
    public static final String PIPELINE_ENABLED = "EnablePipelining";
    public static final String PIPELINE_CONTAINERS = "PipelinesPerStorageLocation";
    public static final String PIPELINE_SIZE_RANGE = "PipelineSizeRange";
    public static final String PIPELINE_TIMEOUT = "MaxTimeInPipeline";
    public static final String PROPERTY_NAME_MODE = "Mode";
    public static final String DEFAULT_MODE = "READ";
    public static final boolean DEFAULT_PIPELINE_IS_ENABLED = false;
    public static final int DEFAULT_PIPELINE_CONTS_PER_PIPE = 2;
    public static final int DEFAULT_PIPELINE_LOW_COUNT = 1000;
    public static final int DEFAULT_PIPELINE_HIGH_COUNT = 10000;
    public static final int DEFAULT_PIPELINE_TTL_MS = 10000;
    public static final int DEFAULT_RETRIES_FOR_PIPELINE = 10;
}
