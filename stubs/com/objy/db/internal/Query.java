// Stand-in for the host object-database API: a predicate query over the stored objects of a class.
package com.objy.db.internal;

import java.util.Date;

import com.objy.db.app.Iterator;

public class Query
{
    private static final String ISSUE = "Host stand-in: predicate queries and batch queries";

    public Query(String className) { throw new UnsupportedOperationException(ISSUE); }

    public Query(String className, String predicate) { throw new UnsupportedOperationException(ISSUE); }

    public Iterator execute() { throw new UnsupportedOperationException(ISSUE); }

    public Iterator execute(int maxResults) { throw new UnsupportedOperationException(ISSUE); }

    public void execute(QueryResultHandler handler) { throw new UnsupportedOperationException(ISSUE); }

    public void getContainers(QueryResultHandler handler, boolean flag, int limit)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public int getCount() { throw new UnsupportedOperationException(ISSUE); }

    public int getCount(int maxResults) { throw new UnsupportedOperationException(ISSUE); }

    public void setStringVarValue(String name, String value) { throw new UnsupportedOperationException(ISSUE); }

    public void setIntVarValue(String name, long value) { throw new UnsupportedOperationException(ISSUE); }

    public void setFloatVarValue(String name, double value) { throw new UnsupportedOperationException(ISSUE); }

    public void setBoolVarValue(String name, boolean value) { throw new UnsupportedOperationException(ISSUE); }

    public void setDateVarValue(String name, Date value) { throw new UnsupportedOperationException(ISSUE); }

    public void setRefVarValue(String name, long oid) { throw new UnsupportedOperationException(ISSUE); }
}
