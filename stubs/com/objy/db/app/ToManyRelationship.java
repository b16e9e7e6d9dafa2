// Stand-in for the host object-database API: a to-many relationship field, created and kept by the host.
package com.objy.db.app;

public class ToManyRelationship
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public void add(ooObj target) { throw new UnsupportedOperationException(ISSUE); }

    public void clear() { throw new UnsupportedOperationException(ISSUE); }

    public boolean includes(ooObj target) { throw new UnsupportedOperationException(ISSUE); }

    public long size() { throw new UnsupportedOperationException(ISSUE); }

    public java.util.Iterator iterator() { throw new UnsupportedOperationException(ISSUE); }

    public Iterator scan() { throw new UnsupportedOperationException(ISSUE); }

    public Object[] toArray() { throw new UnsupportedOperationException(ISSUE); }
}
