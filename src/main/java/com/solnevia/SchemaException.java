package com.solnevia;

/**
 * SchemaExceptions are thrown when an error occurs while referring to elements
 * in a graph database
 */
public class SchemaException extends GraphRuntimeException
{
    /**
     * @param name of type not found
     * @return the exception for reporting the type of name <code>name</code> does not exist
     * in the schema.
     */
    public static SchemaException TYPE_NOT_FOUND(String name)
    {
        // Without a cause, the type is reported as absent. The text advises storing at least one
        // instance of it so the type exists in the schema.
        return new SchemaException("The type [" + name + "] is not found in the database " +
                                   "schema. Please ensure at least one instance of this " +
                                   "type exists in the database");
    }
    
    /**
     * @param name of the type
     * @param t exception thrown
     * @return the exception for a system exception
     */
    public static SchemaException TYPE_NOT_FOUND(String name,
                                                 Throwable t)
    {
        // With a cause, the type may still exist. The failure happened while reading the schema.
        return new SchemaException("The type [" + name + "] could not be found, there was " +
                                   "a problem accessing the schema", t);
    }
    
    /**
     * @param typeNumber of type not found
     * @return the exception for reporting the type of number <code>typeNumber</code> does not exist
     * in the schema.
     */
    public static SchemaException TYPE_NOT_FOUND(long typeNumber)
    {
        // These overloads make the same split for numeric type ids, absent versus unreadable
        // schema.
        return new SchemaException("The type number [" + typeNumber + "] is not found in the database " +
                                   "schema. Please ensure at least one instance of this " +
                                   "type exists in the database");
    }
    
    /**
     * @param typeNumber of the type
     * @param t exception thrown
     * @return the exception for a system exception
     */
    public static SchemaException TYPE_NOT_FOUND(long typeNumber,
                                                 Throwable t)
    {
        return new SchemaException("The type number [" + typeNumber + "] could not be found, there was " +
                                   "a problem accessing the schema", t);
    }

    public SchemaException()
    {
    }
    
    public SchemaException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public SchemaException(String message)
    {
        super(message);
    }

    public SchemaException(Throwable cause)
    {
        super(cause);
    }
}
