package com.solnevia;

/**
 * The QueryException is thrown when an error occurs during a query execution.
 */
public class QueryException extends GraphRuntimeException
{
    /**
     * @param varName that could not have its value set
     * @param o value that was attempted
     * @param cause exception thrown while setting the variable's value
     * @return the exception for reporting that there was a failure trying to set a value for a named
     * variable in the predicate.
     */
    public static QueryException VARIABLE_SETUP_EXCEPTION(String varName, Object o, Throwable cause)
    {
        // o is concatenated as a string, so a null value shows as "null" and a failed null
        // assignment remains visible.
        return new QueryException("Failed to set value [" + o + "] for variable ["
                                  + varName + "].", cause);
    }
    
    /**
     * @param t underlying cause for failure
     * @return the exception for reporting that there was a failure trying to execute this query
     */
    public static QueryException EXECUTION_EXCEPTION(Throwable t)
    {
        // t must be non-null, since its message is read. It is also chained as the cause.
        return new QueryException("Failed to complete query exception [" + t.getMessage() + "].", t);
    }
    
    /**
     * @param t underlying cause for failure
     * @return the exception for reporting that there was a failure while initializing the query
     */
    public static QueryException INIT_EXCEPTION(Throwable t)
    {
        return new QueryException("Failed to initialize query due to an exception [" + t.getMessage() + "].", t);
    }
    
    /**
     * @return the exception for reporting the query has been closed
     */
    public static QueryException QUERY_CLOSED_EXCEPTION()
    {
        // Raised once close() has been called. Until then a query may be executed repeatedly.
        return new QueryException("Unable to perform any operations on query that has been closed.");
    }
   
    /**
     * @see Exception#Exception(String)
     */
    public QueryException(String message)
    {
        // There is no no-argument constructor, so every QueryException carries a message.
        super(message);
    }
    
    /**
     * @see Exception#Exception(String, Throwable)
     */
    public QueryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
