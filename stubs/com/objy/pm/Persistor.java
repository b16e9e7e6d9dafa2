// Stand-in for the host object-database API: the host-side state of a persistent object (ooObj.getPersistor()).
package com.objy.pm;

import com.objy.db.app.Session;

public class Persistor
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    /** The object's id as one long: slot<<48 | page<<32 | oc<<16 | db. */
    public long connectionId() { throw new UnsupportedOperationException(ISSUE); }

    public long getTypeNumber() { throw new UnsupportedOperationException(ISSUE); }

    public Session getSession() { throw new UnsupportedOperationException(ISSUE); }
}
