// Stand-in for the host object-database API: a view onto a named variable-size array slot of a persistent object.
package com.objy.db.internal;

import com.objy.db.app.ooObj;
import com.objy.pm.ooId;

public class VArray<T>
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public VArray(ooObj owner, String slotName) { throw new UnsupportedOperationException(ISSUE); }

    public void resize(int size) { throw new UnsupportedOperationException(ISSUE); }

    public T getAt(int index) { throw new UnsupportedOperationException(ISSUE); }

    public void setAt(T object, int index) { throw new UnsupportedOperationException(ISSUE); }

    public ooId getOidAt(int index) { throw new UnsupportedOperationException(ISSUE); }

    /** The index of the first element with this id, or -1. */
    public int indexOf(com.objy.db.app.ooId oid) { throw new UnsupportedOperationException(ISSUE); }

    /** The index of the first element from fromIndex on with this id, or -1. */
    public int indexOf(int fromIndex, com.objy.db.app.ooId oid) { throw new UnsupportedOperationException(ISSUE); }
}
