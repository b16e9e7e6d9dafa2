// Stand-in for the host object-database API: an attribute of a schema class.
package com.objy.as.app;

public class d_Attribute
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public String name() { throw new UnsupportedOperationException(ISSUE); }

    public d_Type type_of() { throw new UnsupportedOperationException(ISSUE); }

    public d_Class defined_in_class() { throw new UnsupportedOperationException(ISSUE); }
}
