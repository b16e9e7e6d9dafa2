// Stand-in for the host object-database API: an administration tool run in-process.
package com.objy.db.internal.tools;

public class Tool
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public void execute(ToolParameters parameters, StringToolOutputSink output)
    {
        throw new UnsupportedOperationException(ISSUE);
    }
}
