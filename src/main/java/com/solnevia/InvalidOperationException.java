package com.solnevia;

/**
 * The InvalidOperationException is thrown when an invalid operation
 * is invoked.
 */
public class InvalidOperationException extends GraphRuntimeException
{
    /**
     * @return the exception for reporting that a one way edge kind is not
     * supported
     */
    public static InvalidOperationException ONEWAY_NOT_SUPPORTED()
    {
        // Each factory below builds a new exception when called. Its stack trace is filled in
        // then, so the top frame is the factory method, not the throwing line. EdgeKind.opposite()
        // also returns null for ONEWAY.
        return new InvalidOperationException("The ONEWAY EdgeKind is currently reserved for future IG versions and not yet supported");
    }

    /**
     * @param cause the exception thrown while persisting element
     * @return the exception for reporting that the element is not persistent
     */
    public static InvalidOperationException ELEMENT_NOT_PERSISTENT(Throwable cause)
    {
        // The persistence failure is chained so its origin stays visible.
        return new InvalidOperationException("The element must be persistent before performing this operation", cause);
    }
    
    /**
     * @param pname name of the parameter which was not found to be persistent
     * @param cause exception thrown while persisting the parameter
     * @return the exception for reporting that a parameter is not persistent
     */
    public static InvalidOperationException PARAMETER_NOT_PERSISTENT(String pname, Throwable cause)
    {
        // pname is the argument's name as the caller knows it. The message tells the user to add
        // the element before passing it.
        return new InvalidOperationException("The argument '" + pname + "' must be a persistent element in the graph database. " +
                                             "Add this element before passing it as an argument", cause);
    }

    /**
     * @param property name of the property
     * @return the exception for reporting that a property's type is not
     * supported for this operation
     */
    public static InvalidOperationException ATTRIBUTE_NOT_SUPPORTED(String property)
    {
        return new InvalidOperationException("The attribute '" + property + "' is of a type not supported for this operation");
    }

    /**
     * @param property name of the property
     * @param type name of the type
     * @return the exception for reporting that a property's type is not
     * supported
     */
    public static InvalidOperationException TYPE_NOT_SUPPORTED(String property, String type)
    {
        return new InvalidOperationException("The attribute '" + property + "' has a type '" + type + "' that is not supported");
    }

    /**
     * @param property name of the property
     * @return the exception for reporting that a property does not exist on
     * the object being referred to
     */
    public static InvalidOperationException ATTRIBUTE_NONEXISTENT(String property)
    {
        return new InvalidOperationException("The attribute '" + property + "' does not exist on this element");
    }

    /**
     * @return the exception for reporting when an operation is not implemented.
     */
    public static InvalidOperationException NOT_IMPLEMENTED()
    {
        return new InvalidOperationException("Operation not implemented for this Element type");
    }

    /**
     * @return the exception reporting that the operation executed must be a part of a transaction
     */
    public static InvalidOperationException NOT_IN_TRANSACTION()
    {
        // One message serves both cases: no transaction was begun, or the one in use has
        // completed.
        return new InvalidOperationException("The operation requires a transaction. Either no transaction exists or " +
                                             "the transaction has been completed");
    }
    
    /**
     * @return the exception reporting that the operation requires that no other transactions exist
     */
    public static InvalidOperationException TRANSACTION_IN_PROGRESS()
    {
        // This is the reverse of NOT_IN_TRANSACTION: it reports that a transaction is still open.
        return new InvalidOperationException("The operation requires that all current transactions be completed");
    }
    
    /**
     * @return the exception reporting that the Navigator has completed or been stopped and may no longer be used
     */
    public static InvalidOperationException NAVIGATION_COMPLETE()
    {
        // Navigators are single-use. After completion or an explicit stop, a new Navigator must be
        // created.
        return new InvalidOperationException("The Navigator has completed navigation or has been explicitely stopped. A Navigator " +
                                             "may not be reused for subsequent navigation, a new Navigator must be created");
    }
    
    /**
     * @see Exception#Exception()
     */
    public InvalidOperationException()
    {
    }
    
    /**
     * @see Exception#Exception(String, Throwable)
     */
    public InvalidOperationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * @see Exception#Exception(String)
     */
    public InvalidOperationException(String message)
    {
        super(message);
    }

    /**
     * @see Exception#Exception(Throwable)
     */
    public InvalidOperationException(Throwable cause)
    {
        super(cause);
    }
}
