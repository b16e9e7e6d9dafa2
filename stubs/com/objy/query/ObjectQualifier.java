// Stand-in for the host object-database API: tests single objects against a class and a predicate.
package com.objy.query;

public class ObjectQualifier
{
    private static final String ISSUE = "Host stand-in: predicate queries and batch queries";

    public ObjectQualifier(long typeNumber, String predicate) { throw new UnsupportedOperationException(ISSUE); }

    public boolean doesQualify(Object object) { throw new UnsupportedOperationException(ISSUE); }
}
