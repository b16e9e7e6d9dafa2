// Stand-in for the host object-database API: a database as seen by the storage layer.
package com.objy.db.app.storage;

public class ooDBObj extends com.objy.db.app.ooDBObj
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public ooContObj getDefaultContainer() { throw new UnsupportedOperationException(ISSUE); }

    @Override
    public ooContObj lookupContainer(String name) { throw new UnsupportedOperationException(ISSUE); }
}
