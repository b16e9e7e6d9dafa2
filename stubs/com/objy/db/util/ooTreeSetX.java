// Stand-in for the host object-database API: a persistent sorted set ordered by an ooCompare.
package com.objy.db.util;

import java.util.Comparator;
import java.util.Iterator;

import com.objy.db.app.ooObj;

public class ooTreeSetX extends ooObj
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public ooTreeSetX(ooCompare comparator, int nodeSize, boolean unique)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public boolean add(Object object) { throw new UnsupportedOperationException(ISSUE); }

    public boolean remove(Object object) { throw new UnsupportedOperationException(ISSUE); }

    public void removeAllDeleted() { throw new UnsupportedOperationException(ISSUE); }

    public Iterator iterator() { throw new UnsupportedOperationException(ISSUE); }

    public Comparator comparator() { throw new UnsupportedOperationException(ISSUE); }
}
