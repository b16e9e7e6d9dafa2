// Stand-in for the host object-database API: reads a string value stored in the optimized string form.
package com.objy.as.app;

public class Optimized_String_Value
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public Optimized_String_Value(String_Value value) { throw new UnsupportedOperationException(ISSUE); }
}
