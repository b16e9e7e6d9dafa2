// Stand-in for the host object-database API: process-wide entry points (initialisation, connection, licence
// queries). The licence queries stand for a licence server that always refuses: no licence is installed.
package com.objy.pm;

import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.Connection;

public class Access
{
    /** What a licensed host answers; only tests in this package set them. */
    static Float licensedVersion;
    static Long licensedNodes;

    /** The host needs no process set-up here. */
    public static void igInit()
    {
    }

    public static Connection openIgConnection(String bootFilePath, int openMode, int maxSchemaPages)
    {
        return Connection.open(bootFilePath);
    }

    public static float getIGVersion()
    {
        if (licensedVersion == null)
            throw new ObjyRuntimeException("No licence is installed: the licence server refused the request.");
        return licensedVersion;
    }

    public static long getIGNodes()
    {
        if (licensedNodes == null)
            throw new ObjyRuntimeException("No licence is installed: the licence server refused the request.");
        return licensedNodes;
    }
}
