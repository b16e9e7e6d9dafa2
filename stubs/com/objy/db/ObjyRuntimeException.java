// Stand-in for the host object-database API: the root of the host's unchecked exceptions.
package com.objy.db;

import java.util.Vector;

import com.objy.db.app.ExceptionInfo;
import com.objy.db.iapp.FetchErrorInfo;

public class ObjyRuntimeException extends RuntimeException
{
    private final Vector errors;

    public ObjyRuntimeException(String message)
    {
        this(message, new Vector());
    }

    public ObjyRuntimeException(Vector errors)
    {
        this(messageOf(errors), errors);
    }

    public ObjyRuntimeException(String message, Vector errors)
    {
        super(message);
        this.errors = errors;
    }

    /** The error details (ExceptionInfo or FetchErrorInfo elements); empty when there are none. */
    public Vector errors()
    {
        return errors;
    }

    private static String messageOf(Vector errors)
    {
        StringBuilder text = new StringBuilder();
        if (errors != null)
        {
            for (Object error : errors)
            {
                if (text.length() > 0)
                    text.append("; ");
                if (error instanceof ExceptionInfo)
                    text.append(((ExceptionInfo) error).getMessage());
                else if (error instanceof FetchErrorInfo)
                    text.append(((FetchErrorInfo) error).getErrorMessage());
                else
                    text.append(error);
            }
        }
        return text.toString();
    }
}
