// Stand-in for the host object-database API: thrown when a fetch read some objects but failed on others.
package com.objy.db;

import java.util.Vector;

public class FetchCompletedWithErrors extends ObjyRuntimeException
{
    public FetchCompletedWithErrors(String message)
    {
        super(message);
    }

    /** errors holds one FetchErrorInfo per failed object. */
    public FetchCompletedWithErrors(String message, Vector errors)
    {
        super(message, errors);
    }
}
