package com.solnevia.impl.plugins.pbp.pipelining;

/**
 * SchemaRefreshRequiredException indicates that task processing ran into a schema change 
 * and the schema has to be refreshed before processing can go on.
 */
public class SchemaRefreshRequiredException extends RuntimeException { }
