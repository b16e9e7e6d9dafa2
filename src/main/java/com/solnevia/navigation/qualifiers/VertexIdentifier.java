/*
 * Accepts a path whose final vertex has the same id as a given vertex, and also supplies an
 * equivalent ObjectIdQualifier through getRAQualifier. The id is read once at construction, so
 * qualify only compares two longs for each path.
 */
package com.solnevia.navigation.qualifiers;

import com.solnevia.Vertex;
import com.solnevia.impl.ObjectivityVertex;
import com.solnevia.navigation.Path;
import com.solnevia.navigation.Qualifier;
import com.solnevia.navigation.impl.RACompatibleQualifier;
import com.objy.ra.PathQualifier;
import com.objy.ra.navigation.ObjectIdQualifier;

/**
 * This qualifier qualifies a path whose final vertex is the given vertex.
 * 
 */

public class VertexIdentifier extends RACompatibleQualifier implements Qualifier {

    ObjectivityVertex _vertex = null;

    long _vertexId = 0;

    public VertexIdentifier(Vertex vertex) {
        // The cast requires an ObjectivityVertex; any other Vertex implementation throws
        // ClassCastException here.
        _vertex = (ObjectivityVertex) vertex;
        _vertexId = _vertex.getId();
    }

    @Override
    public boolean qualify(Path path) {
        if (path != null) {
            long vId = path.getFinalHop().getVertexHandle().getId();

            if (_vertexId == vId) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected PathQualifier getRAQualifier() {
        return new ObjectIdQualifier(_vertex);
    }
}
