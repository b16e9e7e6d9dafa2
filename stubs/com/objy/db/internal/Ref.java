// Stand-in for the host object-database API: a view onto a named reference slot of a persistent object.
package com.objy.db.internal;

import com.objy.db.app.ooObj;
import com.objy.pm.ooId;

public class Ref<T>
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public Ref(ooObj owner, String slotName) { throw new UnsupportedOperationException(ISSUE); }

    public T getObject() { throw new UnsupportedOperationException(ISSUE); }

    public void setObject(T object) { throw new UnsupportedOperationException(ISSUE); }

    public ooId getOid() { throw new UnsupportedOperationException(ISSUE); }

    public void setOid(com.objy.db.app.ooId oid) { throw new UnsupportedOperationException(ISSUE); }
}
