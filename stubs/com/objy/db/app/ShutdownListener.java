// Stand-in for the host object-database API: called before the host shuts down with the process.
package com.objy.db.app;

public abstract class ShutdownListener
{
    public abstract void beforeObjyShutdown();
}
