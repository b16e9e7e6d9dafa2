package com.solnevia;

/**
 * GraphException is thrown when an error occurs when interacting with a graph
 * database in SolneVia. 
 */
public class GraphException extends Exception
{
    /**
     * This exception is checked, unlike GraphRuntimeException. ConfigurationException extends it,
     * so callers must declare or catch it.
     */
    public GraphException()
    {
    }
    
    public GraphException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public GraphException(String message)
    {
        super(message);
    }

    public GraphException(Throwable cause)
    {
        super(cause);
    }
}
