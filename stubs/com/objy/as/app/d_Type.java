// Stand-in for the host object-database API: a type in the schema.
package com.objy.as.app;

public class d_Type
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public String name() { throw new UnsupportedOperationException(ISSUE); }

    public long type_number() { throw new UnsupportedOperationException(ISSUE); }

    public boolean is_basic_type() { throw new UnsupportedOperationException(ISSUE); }

    public boolean is_string_type() { throw new UnsupportedOperationException(ISSUE); }

    public boolean is_ref_type() { throw new UnsupportedOperationException(ISSUE); }

    public boolean is_varray_basic_type() { throw new UnsupportedOperationException(ISSUE); }
}
