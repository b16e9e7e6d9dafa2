/*
 * Unchecked exception with no message or fields; only its type carries meaning.
 */
package com.solnevia.impl.plugins.pwp.pipelining;

public class SchemaRefreshRequiredException extends RuntimeException {
}
