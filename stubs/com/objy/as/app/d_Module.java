// Stand-in for the host object-database API: the schema, where classes are looked up and new ones proposed.
package com.objy.as.app;

public class d_Module
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public static d_Module top_level() { throw new UnsupportedOperationException(ISSUE); }

    public d_Class resolve_class(String name) { throw new UnsupportedOperationException(ISSUE); }

    public d_Class resolve_class(String name, long shapeNumber) { throw new UnsupportedOperationException(ISSUE); }

    public d_Class resolve_class(String name, long shapeNumber, String namespace)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public d_Class resolve_class(long typeNumber) { throw new UnsupportedOperationException(ISSUE); }

    public Proposed_Class propose_new_class(String name, long typeNumber, String namespace)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public void activate_proposals() { throw new UnsupportedOperationException(ISSUE); }

    public void activate_proposals(boolean verbose, boolean upgrade) { throw new UnsupportedOperationException(ISSUE); }
}
