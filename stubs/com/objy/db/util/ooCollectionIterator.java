// Stand-in for the host object-database API: a positionable iterator over a persistent collection.
package com.objy.db.util;

public class ooCollectionIterator implements java.util.Iterator
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public boolean hasNext() { throw new UnsupportedOperationException(ISSUE); }

    public Object next() { throw new UnsupportedOperationException(ISSUE); }

    public Object current() { throw new UnsupportedOperationException(ISSUE); }

    public boolean goTo(Object key) { throw new UnsupportedOperationException(ISSUE); }

    public void close() { throw new UnsupportedOperationException(ISSUE); }
}
