// Stand-in for the host object-database API: an ExceptionInfo built by the application to report its own errors.
package com.objy.pm;

public class ExceptionInfo extends com.objy.db.app.ExceptionInfo
{
    private final int level;

    public ExceptionInfo(int level, long id, String message)
    {
        super(id, message);
        this.level = level;
    }
}
