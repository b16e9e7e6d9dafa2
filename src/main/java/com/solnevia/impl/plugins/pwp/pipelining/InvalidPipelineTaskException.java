/*
 * An unchecked exception for invalid pipeline tasks; its four constructors pass message and cause
 * straight to RuntimeException, so callers need not declare it.
 */
package com.solnevia.impl.plugins.pwp.pipelining;

public class InvalidPipelineTaskException extends RuntimeException 
{
	public InvalidPipelineTaskException() {
        super();
    }

	public InvalidPipelineTaskException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidPipelineTaskException(String message) {
        super(message);
    }

    public InvalidPipelineTaskException(Throwable cause) {
        super(cause);
    }
}
