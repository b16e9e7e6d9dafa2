// Stand-in for the host object-database API: a container, the unit of storage and locking inside a database.
package com.objy.db.app;

public class ooContObj extends ooObj
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public void cluster(ooObj object, ClusterStrategy strategy) { throw new UnsupportedOperationException(ISSUE); }

    public Iterator scan(String className) { throw new UnsupportedOperationException(ISSUE); }

    public Iterator scan(String className, String predicate) { throw new UnsupportedOperationException(ISSUE); }

    public void refresh(int lockMode) { throw new UnsupportedOperationException(ISSUE); }

    public void flush() { throw new UnsupportedOperationException(ISSUE); }

    public long getNumber() { throw new UnsupportedOperationException(ISSUE); }

    public long getCountLogicalPages() { throw new UnsupportedOperationException(ISSUE); }

    public int getMaxPagesForSmallPageMap() { throw new UnsupportedOperationException(ISSUE); }

    public void addIndex(String indexName, String className, String fieldName)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public boolean hasIndex(String indexName) { throw new UnsupportedOperationException(ISSUE); }

    public boolean indexConsistent(String indexName) { throw new UnsupportedOperationException(ISSUE); }

    public void dropIndex(String indexName) { throw new UnsupportedOperationException(ISSUE); }
}
