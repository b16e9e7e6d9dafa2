// Stand-in for the host object-database API: thrown when a session has no data under the given name.
package com.objy.db;

public class ooSessionDataNotFound extends ObjyRuntimeException
{
    public ooSessionDataNotFound(String message)
    {
        super(message);
    }
}
