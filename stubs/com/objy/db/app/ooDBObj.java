// Stand-in for the host object-database API: a database, which holds containers.
package com.objy.db.app;

public class ooDBObj
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public ooFDObj getFD() { throw new UnsupportedOperationException(ISSUE); }

    public ooId getOid() { throw new UnsupportedOperationException(ISSUE); }

    public long getNumber() { throw new UnsupportedOperationException(ISSUE); }

    public String getName() { throw new UnsupportedOperationException(ISSUE); }

    public String getHostName() { throw new UnsupportedOperationException(ISSUE); }

    public String getPathName() { throw new UnsupportedOperationException(ISSUE); }

    public long getPageSize() { throw new UnsupportedOperationException(ISSUE); }

    public void addContainer(ooContObj container, int hash, String name, long initialPages, long growthPercent)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public ooContObj lookupContainer(String name) { throw new UnsupportedOperationException(ISSUE); }

    public void cluster(ooObj object) { throw new UnsupportedOperationException(ISSUE); }

    public void nameObj(Object object, String name) { throw new UnsupportedOperationException(ISSUE); }

    public Object lookupObj(String name) { throw new UnsupportedOperationException(ISSUE); }

    public Iterator scan(String className) { throw new UnsupportedOperationException(ISSUE); }

    public void delete() { throw new UnsupportedOperationException(ISSUE); }
}
