// Stand-in for the host object-database API: looks up administration tools by name.
package com.objy.db.internal.tools;

public class ToolRegistry
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public static ToolRegistry getInstance() { throw new UnsupportedOperationException(ISSUE); }

    public Tool getTool(String name) { throw new UnsupportedOperationException(ISSUE); }
}
