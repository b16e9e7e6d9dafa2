// Stand-in for the host object-database API: thrown when a class that cannot be persistent is stored.
package com.objy.db;

public class NonPersistentClassException extends ObjyRuntimeException
{
    public NonPersistentClassException(String message)
    {
        super(message);
    }
}
