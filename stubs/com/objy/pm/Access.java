// Stand-in for the host object-database API: process-wide entry points (initialisation, connection, licence queries).
package com.objy.pm;

import com.objy.db.app.Connection;

public class Access
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public static void igInit() { throw new UnsupportedOperationException(ISSUE); }

    public static Connection openIgConnection(String bootFilePath, int openMode, int maxSchemaPages)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public static float getIGVersion() { throw new UnsupportedOperationException(ISSUE); }

    public static long getIGNodes() { throw new UnsupportedOperationException(ISSUE); }
}
