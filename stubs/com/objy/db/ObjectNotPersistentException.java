// Stand-in for the host object-database API: thrown when a persistent-only operation is used on a transient object.
package com.objy.db;

public class ObjectNotPersistentException extends ObjyRuntimeException
{
    public ObjectNotPersistentException(String message)
    {
        super(message);
    }
}
