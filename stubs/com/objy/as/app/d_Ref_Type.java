// Stand-in for the host object-database API: a reference type in the schema.
package com.objy.as.app;

public class d_Ref_Type extends d_Type
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public d_Type referenced_type() { throw new UnsupportedOperationException(ISSUE); }
}
