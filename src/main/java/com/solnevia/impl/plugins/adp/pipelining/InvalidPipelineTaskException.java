package com.solnevia.impl.plugins.adp.pipelining;

/**
 * This exception is thrown when a pipeline task (i.e PipelineTask) implementation is not valid.
 */
public class InvalidPipelineTaskException
    extends RuntimeException
{
    /**
     * Unchecked, so task implementations can throw it without declaring it.
     */
    public InvalidPipelineTaskException()
    {
        super();
    }

    /**
     * Constructs an InvalidPipelineTaskException with the specified detail message and cause.
     *
     * @param message
     *            the detail message
     * @param cause
     *            the cause
     */
    public InvalidPipelineTaskException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Constructs an InvalidPipelineTaskException with the specified detail message.
     *
     * @param message
     *            the detail message
     */
    public InvalidPipelineTaskException(String message)
    {
        super(message);
    }

    /**
     * Constructs an InvalidPipelineTaskException with the specified cause and a
     * detail message of <code>(cause==null ? null : cause.toString())</code>
     * (which typically contains the class and detail message of <code>cause</code>).
     * 
     * @param cause
     *            the cause
     */
    public InvalidPipelineTaskException(Throwable cause)
    {
        super(cause);
    }
}
