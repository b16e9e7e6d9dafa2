// Stand-in for the host object-database API: a variable-size array attribute of a persistent object.
package com.objy.as.app;

import com.objy.db.app.ooId;

public class VArray_Object
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public long size() { throw new UnsupportedOperationException(ISSUE); }

    public Numeric_Value get_numeric(int index) { throw new UnsupportedOperationException(ISSUE); }

    public void set_numeric(int index, Numeric_Value value) { throw new UnsupportedOperationException(ISSUE); }

    public void set_ooId(int index, ooId oid) { throw new UnsupportedOperationException(ISSUE); }
}
