// Stand-in for the host object-database API: a federation, which holds databases.
package com.objy.db.app;

public class ooFDObj
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public String getName() { throw new UnsupportedOperationException(ISSUE); }

    public long getNumber() { throw new UnsupportedOperationException(ISSUE); }

    public long getPageSize() { throw new UnsupportedOperationException(ISSUE); }

    public boolean hasDB(String name) { throw new UnsupportedOperationException(ISSUE); }

    public com.objy.db.app.storage.ooDBObj newDB(String name) { throw new UnsupportedOperationException(ISSUE); }

    public com.objy.db.app.storage.ooDBObj newDB(String name, long initialPages, long growthPercent, String hostName,
                                                  String pathName, long number)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public com.objy.db.app.storage.ooDBObj lookupDB(String name) { throw new UnsupportedOperationException(ISSUE); }

    public com.objy.db.app.storage.ooDBObj getDefaultDB() { throw new UnsupportedOperationException(ISSUE); }

    public Object objectFrom(ooId oid) { throw new UnsupportedOperationException(ISSUE); }

    public Object objectFrom(long oid0, long oid1) { throw new UnsupportedOperationException(ISSUE); }

    public Object objectFrom(String storeString) { throw new UnsupportedOperationException(ISSUE); }

    public void nameObj(Object object, String name) { throw new UnsupportedOperationException(ISSUE); }

    public Object lookupObj(String name) { throw new UnsupportedOperationException(ISSUE); }

    public void lock(int lockMode) { throw new UnsupportedOperationException(ISSUE); }

    public void upgradeObjects(boolean upgrade) { throw new UnsupportedOperationException(ISSUE); }
}
