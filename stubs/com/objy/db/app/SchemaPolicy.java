// Stand-in for the host object-database API: the connection's schema-evolution settings.
package com.objy.db.app;

public class SchemaPolicy
{
    private boolean changeClassAllowed;
    private boolean verbose;

    public void setChangeClassAllowed(boolean changeClassAllowed)
    {
        this.changeClassAllowed = changeClassAllowed;
    }

    boolean isChangeClassAllowed()
    {
        return changeClassAllowed;
    }

    public void setVerbose(boolean verbose)
    {
        this.verbose = verbose;
    }
}
