// Stand-in for the host object-database API: thrown when a fetch read some objects but failed on others.
package com.objy.db;

public class FetchCompletedWithErrors extends ObjyRuntimeException
{
    public FetchCompletedWithErrors(String message)
    {
        super(message);
    }
}
