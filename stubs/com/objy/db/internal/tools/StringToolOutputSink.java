// Stand-in for the host object-database API: collects a tool's standard output and error as text.
package com.objy.db.internal.tools;

public class StringToolOutputSink
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public String getStandardOutput() { throw new UnsupportedOperationException(ISSUE); }

    public String getStandardError() { throw new UnsupportedOperationException(ISSUE); }
}
