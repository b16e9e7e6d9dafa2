// Stand-in for the host object-database API: a persistent map from names to objects.
package com.objy.db.util;

import com.objy.db.app.Iterator;
import com.objy.db.app.ooObj;

public class ooMap extends ooObj
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public boolean add(Object object, String name) { throw new UnsupportedOperationException(ISSUE); }

    public void forceAdd(Object object, String name) { throw new UnsupportedOperationException(ISSUE); }

    public void replace(Object object, String name) { throw new UnsupportedOperationException(ISSUE); }

    public void remove(String name) { throw new UnsupportedOperationException(ISSUE); }

    public boolean isMember(String name) { throw new UnsupportedOperationException(ISSUE); }

    public Object lookup(String name) { throw new UnsupportedOperationException(ISSUE); }

    public Object lookup(String name, int lockMode) { throw new UnsupportedOperationException(ISSUE); }

    public Object lookupObj(String name) { throw new UnsupportedOperationException(ISSUE); }

    public long getElementCount() { throw new UnsupportedOperationException(ISSUE); }

    public Iterator keys() { throw new UnsupportedOperationException(ISSUE); }

    public Iterator elements() { throw new UnsupportedOperationException(ISSUE); }
}
