package com.solnevia.navigation.qualifiers;

import com.solnevia.navigation.Path;
import com.solnevia.navigation.Qualifier;

/**
 * This qualify will qualify an edge by Type or Types of passed in type id or
 * type ids. Also, if there is no edge, it will return true is passed along to
 * the vertex qualifier.
 * 
 */
public class EdgeTypes implements Qualifier {

    private long[] _edgeTypeArray = null;

    /**
     * Constructor
     * 
     * @param typeIds A list of edge type ids that should match
     */
    public EdgeTypes(long... typeIds) {
        _edgeTypeArray = typeIds;
    }

    @Override
    public boolean qualify(Path path) {
        // Hops without an edge always pass, so this constrains only edges. An empty type list
        // rejects every hop that has an edge.
        if (path.getFinalHop().hasEdge()) {
            long type = path.getFinalHop().getEdgeHandle().getTypeId();
            for (int i = 0; i < _edgeTypeArray.length; i++) {
                if (type == _edgeTypeArray[i]) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }
}
