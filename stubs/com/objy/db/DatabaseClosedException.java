// Stand-in for the host object-database API: thrown when a closed connection or federation is used.
package com.objy.db;

public class DatabaseClosedException extends ObjyRuntimeException
{
    public DatabaseClosedException(String message)
    {
        super(message);
    }
}
