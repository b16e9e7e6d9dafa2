/*
 * Holds the configuration scope names, property keys and default values that the placement
 * settings are read with; nothing here is computed at run time except the default group list.
 */
package com.solnevia.impl.plugins.adp;

import com.solnevia.impl.DataGroups;
import com.solnevia.impl.plugins.adp.config.StoragePreference;

public class Definitions {

	// Shared constants
	public static final int KB_AS_BYTES = 1024;
	/**
	 * Works out to 65534 user pages.
	 */
	public static final int MAXIMUM_CONTAINER_USER_PAGES = 32767 * 2;
	// Configuration scope definitions
	public static final String PROPERTY_CONFIG_SCOPE = "Placement.Distributed";
	public static final String LOCATION_CONFIG_SCOPE = "Location";
	public static final String STORAGESPEC_CONFIG_SCOPE = "StorageSpec";
	public static final String STORAGESPEC_CONTAINER_RANGE = "ContainerRange";
	public static final String STORAGESPEC_CONTAINER_SIZE = "ContainerSize";
	public static final String STORAGESPEC_CONTAINER_GROWTH = "ContainerGrowth";
	public static final String PIPELINE_CONFIG_SCOPE = "Pipelining";
	public static final String PIPELINE_DEFAULT_GROUPS = "Connector";
	public static final String PIPELINE_GROUP_KEYS = "Groups";
	public static final String PIPELINE_CONTAINERS = "PipelinesPerStorageUnit";
	public static final String PIPELINE_SIZE_RANGE = "PipelineSizeRange";
	public static final String PIPELINE_TIMEOUT = "MaxTimeInPipeline";
	public static final String GROUPLIST_CONFIG_SCOPE = "GroupList";
	public static final String GROUPLIST_GRAPHDATA_KEY = "GraphData";
	/**
	 * Comma-separated list of the vertex, edge and connector group names, which is the default
	 * content of the GraphData group list that Clear empties.
	 */
	public static final String GROUPLIST_GRAPHDATA_DEFAULT = DataGroups.VERTEX + "," + DataGroups.EDGE + ","
			+ DataGroups.CONNECTOR;
	public static final String GROUPSTORAGE_CONFIG_SCOPE = "GroupStorage";
	public static final String GROUPPREFERENCE_CONFIG_SCOPE = "GroupPreference";
	public static final String ZONE_CONFIG_SCOPE = "Zone";
	public static final String PROPERTY_NAME_MODE = "Mode";
	public static final String PROPERTY_NAME_SMALL_PAGE_MAP = "SmallPageMap";
	public static final String PROPERTY_NAME_CONTAINER_FILL_PERCENTAGE = "ContainerFillPercentage";
	// Default Settings
	public static final String DEFAULT_MODE = "READ";
	public static final String DEFAULT_SMALL_PAGE_MAP = "true";
	public static final String DEFAULT_CONTAINER_FILL_PERCENTAGE = "80";
	public static final StoragePreference DEFAULT_GROUP_PREFERENCE = StoragePreference.HOST;
	/**
	 * Initial and maximum number of containers allowed in a group.
	 */
	public static final int DEFAULT_INITIAL_CONTAINERS = 5;
	public static final int DEFAULT_MAXIMUM_CONTAINERS = 65530;
	/**
	 * Container sizes are given in kilobytes; multiply by KB_AS_BYTES for bytes, so 800 KB is
	 * 819200 bytes.
	 */
	public static final int DEFAULT_INITIAL_CONTAINER_SIZEKB = 800;
	public static final int DEFAULT_MAXIMUM_CONTAINER_SIZEKB = 0;
	public static final short DEFAULT_CONTAINER_GROWTH = 100;
	public static final int DEFAULT_PIPELINE_CONTS_PER_PIPE = 1;
	/**
	 * Low and high container thresholds of the kind passed to pipeline monitoring.
	 */
	public static final int DEFAULT_PIPELINE_LOW_COUNT = 1000;
	public static final int DEFAULT_PIPELINE_HIGH_COUNT = 10000;
	/**
	 * Time limit in milliseconds, here 10 seconds.
	 */
	public static final int DEFAULT_PIPELINE_TTL_MS = 10000;

}
