// Stand-in for the host object-database API: an inheritance link between two schema classes.
package com.objy.as.app;

public class d_Inheritance
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    /** The derived class. */
    public d_Class inherits_to() { throw new UnsupportedOperationException(ISSUE); }
}
