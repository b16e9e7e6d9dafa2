// Stand-in for the host object-database API: thrown when a deleted object is used.
package com.objy.db;

public class ObjectIsDeadException extends ObjyRuntimeException
{
    public ObjectIsDeadException(String message)
    {
        super(message);
    }
}
