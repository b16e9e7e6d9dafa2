// Stand-in for the host object-database API: the object id handed back by the host's own layer (refs, arrays, query results).
package com.objy.pm;

public class ooId extends com.objy.db.app.ooId
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public ooId(int db, int oc, int page, int slot, long typeN)
    {
        super(db, oc, page, slot, typeN);
    }

    /** Parses the form written by getString(). */
    public static ooId oidFrom(String text) { throw new UnsupportedOperationException(ISSUE); }
}
