// Stand-in for the host object-database API: thrown when an administration tool fails.
package com.objy.db.internal.tools;

public class ToolException extends RuntimeException
{
    public ToolException(String message)
    {
        super(message);
    }
}
