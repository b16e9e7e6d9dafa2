// Stand-in for the host object-database API: thrown when a different federation is already open.
package com.objy.db;

public class DatabaseOpenException extends ObjyRuntimeException
{
    public DatabaseOpenException(String message)
    {
        super(message);
    }
}
