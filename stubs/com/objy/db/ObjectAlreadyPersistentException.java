// Stand-in for the host object-database API: thrown when an object that is already persistent is persisted again.
package com.objy.db;

public class ObjectAlreadyPersistentException extends ObjyRuntimeException
{
    public ObjectAlreadyPersistentException(String message)
    {
        super(message);
    }
}
