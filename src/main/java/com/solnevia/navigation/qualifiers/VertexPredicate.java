/*
 * Accepts a path when its final vertex satisfies a predicate for a given vertex type. The
 * ObjectQualifier is built lazily on the first qualify call, and getRAQualifier builds a
 * PredicateQualifier from the same type id and predicate.
 */
package com.solnevia.navigation.qualifiers;

import com.solnevia.BaseVertex;
import com.solnevia.impl.ObjectivityVertex;
import com.solnevia.impl.schema.SchemaManager;
import com.solnevia.navigation.Path;
import com.solnevia.navigation.Qualifier;
import com.solnevia.navigation.impl.RACompatibleQualifier;
import com.objy.query.ObjectQualifier;
import com.objy.ra.PathQualifier;
import com.objy.ra.navigation.PredicateQualifier;

/**
 * A class to allow you to do predicate checking on a final vertex in a
 * <b>Path</b>
 * 
 */
public class VertexPredicate extends RACompatibleQualifier implements Qualifier {

    /**
     * Volatile so that a qualifier published by createLocalQualifier is fully visible to threads
     * that read it without taking the lock.
     */
    volatile ObjectQualifier _objectQualifier = null;

    String _predicate = null;
    long _typeId = 0;

    public VertexPredicate(long typeId, String predicate) {
        _predicate = predicate;
        _typeId = typeId;
    }

    @Deprecated
    public VertexPredicate(String className, String predicate) {
        _predicate = predicate;
        _typeId = SchemaManager.getTypeIdForClassName(className);
    }

    public VertexPredicate(Class<? extends BaseVertex> vertexClass, String predicate) {
        _predicate = predicate;
        _typeId = SchemaManager.getTypeIdForClassName(vertexClass.getName());
    }

    @Override
    public boolean qualify(Path path) {

        if (_objectQualifier == null) {
            createLocalQualifier();
        }

        return _objectQualifier.doesQualify((ObjectivityVertex) path.getFinalHop().getVertex());
    }

    private synchronized void createLocalQualifier() {
        // Checked again under the lock so that two threads that both passed the unlocked check
        // still build only one qualifier.
        if (_objectQualifier == null) {
            _objectQualifier = new ObjectQualifier(_typeId, _predicate);
        }
    }

    @Override
    protected PathQualifier getRAQualifier() {
        // A null predicate is passed as an empty string, and the type id is narrowed to int.
        return new PredicateQualifier((_predicate == null) ? "" : _predicate, (int) _typeId);
    }
}
