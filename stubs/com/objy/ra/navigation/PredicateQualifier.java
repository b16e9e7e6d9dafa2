// Stand-in for the host object-database API: a path test that the path's last vertex matches a class and a predicate.
package com.objy.ra.navigation;

import com.objy.ra.PathQualifier;

public class PredicateQualifier extends PathQualifier
{
    private final String predicate;
    private final int typeNumber;

    public PredicateQualifier(String predicate, int typeNumber)
    {
        this.predicate = predicate;
        this.typeNumber = typeNumber;
    }
}
