// Stand-in for the host object-database API: a to-one relationship field, created and kept by the host.
package com.objy.db.app;

public class ToOneRelationship
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public void form(ooObj target) { throw new UnsupportedOperationException(ISSUE); }

    public void clear() { throw new UnsupportedOperationException(ISSUE); }

    public boolean exists() { throw new UnsupportedOperationException(ISSUE); }

    public ooObj get() { throw new UnsupportedOperationException(ISSUE); }
}
