// Stand-in for the host object-database API: one numbered error carried by an ObjyRuntimeException.
package com.objy.db.app;

public class ExceptionInfo
{
    private final long id;
    private final String message;

    public ExceptionInfo(long id, String message)
    {
        this.id = id;
        this.message = message;
    }

    public long getId()
    {
        return id;
    }

    public String getMessage()
    {
        return message;
    }
}
