// Stand-in for the host object-database API: receives query results one at a time.
package com.objy.db.internal;

import com.objy.pm.ooId;

public abstract class QueryResultHandler
{
    private volatile boolean closed;

    /** Called for each result; returning false stops the query. */
    public abstract boolean onQueryResult(long number, String name, ooId oid);

    public void close()
    {
        closed = true;
    }

    public boolean isClosed()
    {
        return closed;
    }
}
