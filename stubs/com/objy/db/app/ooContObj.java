// Stand-in for the host object-database API: a container, the unit of storage and locking inside a database.
package com.objy.db.app;

public class ooContObj extends ooObj
{
    private static final String UNSUPPORTED = "Not in the stand-in: only the older placements, which current graphs never load, use this";

    public void cluster(ooObj object, ClusterStrategy strategy)
    {
        cluster(object);
    }

    public Iterator scan(String className)
    {
        return new Iterator(fd.scan(oid, false, Connection.current().scanClass(className)));
    }

    public void refresh(int lockMode)
    {
        lock(lockMode);
    }

    /** Objects are written at commit; nothing is buffered apart from them. */
    public void flush()
    {
        fetch();
    }

    /** The database holding this container. */
    protected com.objy.db.app.storage.ooDBObj storageDB()
    {
        return fd.db((int) (oid & 0xFFFF));
    }

    public long getNumber()
    {
        return (oid >> 16) & 0xFFFF;
    }

    public long getCountLogicalPages() { throw new UnsupportedOperationException(UNSUPPORTED); }

    public int getMaxPagesForSmallPageMap() { throw new UnsupportedOperationException(UNSUPPORTED); }
}
