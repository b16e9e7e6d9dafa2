// Stand-in for the host object-database API: the classes a navigation may see, by inclusion and exclusion.
package com.objy.ra;

public class GraphView
{
    private static final String ISSUE = "Host stand-in: the navigation engine, with path match, views and result handlers";

    public GraphView()
    {
    }

    public GraphView(GraphView view) { throw new UnsupportedOperationException(ISSUE); }

    public void includeClass(long typeNumber, String predicate) { throw new UnsupportedOperationException(ISSUE); }

    public void excludeClass(long typeNumber, String predicate) { throw new UnsupportedOperationException(ISSUE); }

    public void close() { throw new UnsupportedOperationException(ISSUE); }

    public boolean isClosed() { throw new UnsupportedOperationException(ISSUE); }
}
