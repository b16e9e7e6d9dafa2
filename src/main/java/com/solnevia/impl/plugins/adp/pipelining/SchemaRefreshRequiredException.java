package com.solnevia.impl.plugins.adp.pipelining;

/**
 * Thrown by pipeline tasks when a loaded Objectivity object is not of the
 * expected type, indicating that the schema needs to be refreshed.
 */
public class SchemaRefreshRequiredException extends RuntimeException {
}
