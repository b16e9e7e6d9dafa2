// Stand-in for the host object-database API: a batch of queries run together; each result names its query's position.
package com.objy.db.internal;

public class MultipleQuery
{
    private static final String ISSUE = "Host stand-in: predicate queries and batch queries";

    public void addQuery(Query query) { throw new UnsupportedOperationException(ISSUE); }

    public void clear() { throw new UnsupportedOperationException(ISSUE); }

    public void execute(QueryResultHandler handler, boolean flag, int limit)
    {
        throw new UnsupportedOperationException(ISSUE);
    }
}
