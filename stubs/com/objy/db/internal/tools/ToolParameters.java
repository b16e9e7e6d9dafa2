// Stand-in for the host object-database API: the named parameters and switches given to a tool.
package com.objy.db.internal.tools;

public class ToolParameters
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public void add(String name, String value) { throw new UnsupportedOperationException(ISSUE); }

    public void add(String name) { throw new UnsupportedOperationException(ISSUE); }
}
