// Stand-in for the host object-database API: thrown when a federation's boot file cannot be found.
package com.objy.db;

public class DatabaseNotFoundException extends ObjyRuntimeException
{
    public DatabaseNotFoundException(String message)
    {
        super(message);
    }
}
