package com.solnevia.tools.impl;

/**
 * Thrown by the command line tools for bad arguments and for failures while running. The tools
 * catch it in main(), print its message and exit with status 1.
 */
public class GraphToolException extends Exception
{
    public GraphToolException(String message)
    {
        super(message);
    }

    public GraphToolException(Throwable cause)
    {
        super(cause);
    }

    public GraphToolException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
