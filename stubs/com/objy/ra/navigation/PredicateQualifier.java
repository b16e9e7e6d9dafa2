// Stand-in for the host object-database API: a path test that the path's last vertex matches a class and a predicate.
package com.objy.ra.navigation;

import java.util.List;

import com.objy.query.ObjectQualifier;
import com.objy.ra.PathQualifier;

/**
 * Qualifies a path when its final vertex is of the class (subclasses included) and meets the predicate.
 * The predicate may use the path functions THIS(), VERTICES()[i], EDGES()[i] and PATH_LENGTH(); an empty
 * predicate tests the class alone.
 */
public class PredicateQualifier extends PathQualifier
{
    private final String predicate;
    private final int typeNumber;
    private ObjectQualifier qualifier;

    public PredicateQualifier(String predicate, int typeNumber)
    {
        this.predicate = predicate;
        this.typeNumber = typeNumber;
    }

    /** vertices starts with the origin and ends with the final vertex; edges holds one edge per step. */
    boolean qualifies(List<?> vertices, List<?> edges)
    {
        if (qualifier == null)
        {
            String text = (predicate == null || predicate.trim().isEmpty()) ? null : predicate;
            qualifier = new ObjectQualifier(typeNumber, text);
        }
        return qualifier.doesQualify(vertices.get(vertices.size() - 1), vertices, edges);
    }
}
