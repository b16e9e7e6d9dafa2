// Stand-in for the host object-database API: receives query results one at a time.
package com.objy.db.internal;

import com.objy.pm.ooId;

public abstract class QueryResultHandler
{
    private static final String ISSUE = "Host stand-in: predicate queries and batch queries";

    /** Called for each result; returning false stops the query. */
    public abstract boolean onQueryResult(long number, String name, ooId oid);

    public void close() { throw new UnsupportedOperationException(ISSUE); }

    public boolean isClosed() { throw new UnsupportedOperationException(ISSUE); }
}
