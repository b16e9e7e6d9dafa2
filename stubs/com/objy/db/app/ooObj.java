// Stand-in for the host object-database API: the base of every persistent class.
package com.objy.db.app;

public class ooObj
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public void persist() { throw new UnsupportedOperationException(ISSUE); }

    public void persist(PlacementConditions conditions) { throw new UnsupportedOperationException(ISSUE); }

    public void cluster(ooObj object) { throw new UnsupportedOperationException(ISSUE); }

    public void fetch() { throw new UnsupportedOperationException(ISSUE); }

    public void markModified() { throw new UnsupportedOperationException(ISSUE); }

    public void write() { throw new UnsupportedOperationException(ISSUE); }

    public void updateIndexes() { throw new UnsupportedOperationException(ISSUE); }

    public void delete() { throw new UnsupportedOperationException(ISSUE); }

    public void lock(int lockMode) { throw new UnsupportedOperationException(ISSUE); }

    public boolean isPersistent() { throw new UnsupportedOperationException(ISSUE); }

    public boolean isValid() { throw new UnsupportedOperationException(ISSUE); }

    public ooId getOid() { throw new UnsupportedOperationException(ISSUE); }

    public ooId getOid(boolean withTypeNumber) { throw new UnsupportedOperationException(ISSUE); }

    public com.objy.db.app.storage.ooContObj getContainer() { throw new UnsupportedOperationException(ISSUE); }

    public Session getSession() { throw new UnsupportedOperationException(ISSUE); }

    public com.objy.pm.Persistor getPersistor() { throw new UnsupportedOperationException(ISSUE); }

    public int size() { throw new UnsupportedOperationException(ISSUE); }
}
