// Stand-in for the host object-database API: a string attribute value of a persistent object.
package com.objy.as.app;

public class String_Value
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public boolean is_utf8string() { throw new UnsupportedOperationException(ISSUE); }

    public boolean is_vstring() { throw new UnsupportedOperationException(ISSUE); }

    public boolean is_optimized_string() { throw new UnsupportedOperationException(ISSUE); }

    public boolean is_ststring() { throw new UnsupportedOperationException(ISSUE); }

    public void set(String value) { throw new UnsupportedOperationException(ISSUE); }
}
