// Stand-in for the host object-database API: a variable-size array of a basic type in the schema.
package com.objy.as.app;

public class VArray_Basic_Type extends d_Type
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public ooBaseType element_base_type() { throw new UnsupportedOperationException(ISSUE); }
}
