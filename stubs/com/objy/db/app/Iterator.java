// Stand-in for the host object-database API: an iterator over stored objects that must be closed.
package com.objy.db.app;

public class Iterator implements java.util.Iterator
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public boolean hasNext() { throw new UnsupportedOperationException(ISSUE); }

    public Object next() { throw new UnsupportedOperationException(ISSUE); }

    public boolean isOpen() { throw new UnsupportedOperationException(ISSUE); }

    public void close() { throw new UnsupportedOperationException(ISSUE); }
}
