/*
 * Accepts a path when the edge of its last hop satisfies a predicate for an edge type. The
 * predicate is evaluated by an ObjectQualifier built once in the constructor. The constructors
 * differ only in how they get the type id: it is passed directly, or looked up from a class name
 * through SchemaManager.
 */
package com.solnevia.navigation.qualifiers;

import com.solnevia.BaseEdge;
import com.solnevia.impl.ObjectivityEdge;
import com.solnevia.impl.schema.SchemaManager;
import com.solnevia.navigation.Path;
import com.solnevia.navigation.Qualifier;
import com.objy.query.ObjectQualifier;

/**
 * Qualifies a path by checking a predicate against the edge of its final hop.
 */
public class EdgePredicate implements Qualifier {

    ObjectQualifier _objectQualifier = null;

    public EdgePredicate(long typeId, String predicate) {
        _objectQualifier = new ObjectQualifier(typeId, predicate);
    }

    @Deprecated
    public EdgePredicate(String className, String predicate) {
        long typeId = SchemaManager.getTypeIdForClassName(className);
        _objectQualifier = new ObjectQualifier(typeId, predicate);
    }

    public EdgePredicate(Class<? extends BaseEdge> edgeClass, String predicate) {
        long typeId = SchemaManager.getTypeIdForClassName(edgeClass.getName());
        _objectQualifier = new ObjectQualifier(typeId, predicate);
    }

    @Override
    public boolean qualify(Path path) {
        // A final hop without an edge makes the path fail, whereas EdgeTypes accepts such a hop.
        if (path.getFinalHop().hasEdge()) {
            return _objectQualifier.doesQualify((ObjectivityEdge) path.getFinalHop().getEdge());
        }
        return false;
    }
}
