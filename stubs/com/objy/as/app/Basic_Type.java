// Stand-in for the host object-database API: a basic (numeric or character) type in the schema.
package com.objy.as.app;

public class Basic_Type extends d_Type
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public ooBaseType base_type() { throw new UnsupportedOperationException(ISSUE); }
}
