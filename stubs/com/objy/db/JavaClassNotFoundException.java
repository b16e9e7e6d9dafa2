// Stand-in for the host object-database API: thrown when a stored class name cannot be loaded.
package com.objy.db;

public class JavaClassNotFoundException extends ObjyRuntimeException
{
    public JavaClassNotFoundException(String message)
    {
        super(message);
    }
}
