// Stand-in for the host object-database API: thrown when no object has the given id or name.
package com.objy.db;

public class ObjectNotFoundException extends ObjyRuntimeException
{
    public ObjectNotFoundException(String message)
    {
        super(message);
    }
}
