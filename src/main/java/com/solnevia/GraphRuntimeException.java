package com.solnevia;

import com.solnevia.impl.ObjectivityUtilities;
import com.objy.db.ObjyRuntimeException;

/**
 * This exception serves as the base exception for all runtime exceptions that
 * could occur during interactions with an SolneVia instance.
 */
public class GraphRuntimeException extends RuntimeException
{
    /**
     * This is the unchecked base for the runtime exceptions in this package, so callers are not
     * forced to catch them.
     */
    public GraphRuntimeException()
    {
    }
    
    public GraphRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public GraphRuntimeException(String message)
    {
        super(message);
    }

    public GraphRuntimeException(Throwable cause)
    {
        super(cause);
    }
    
    /**
     * Provides additional details for this exception.
     * 
     * @return String with additional details or null
     */
    public String getDetails()
    {
        // Details come only from a direct Objectivity runtime cause. A deeper or different cause
        // gives null.
        Throwable exception = super.getCause();
        if (exception instanceof ObjyRuntimeException)
        {
            return ObjectivityUtilities.formatObjyRuntimeException((ObjyRuntimeException) exception);
        }
        
        return null;
    }
}
