package com.solnevia.navigation.qualifiers;

import com.solnevia.navigation.Path;
import com.solnevia.navigation.Qualifier;

/**
 * Qualifies vertices by type. You can pass in multiple type ids to be included
 * in the check
 * 
 */
public class VertexTypes implements Qualifier {

    private long[] _vertexTypeArray = null;

    /*
     * The list of type ids to qualify
     */
    public VertexTypes(long... typeIds) {
        _vertexTypeArray = typeIds;
    }

    @Override
    public boolean qualify(Path path) {
        // Every hop has a vertex, so unlike EdgeTypes nothing passes unchecked. An empty list
        // rejects all paths.
        long vType = path.getFinalHop().getVertexHandle().getTypeId();
        for (int i = 0; i < _vertexTypeArray.length; i++) {
            if (vType == _vertexTypeArray[i]) {
                return true;
            }
        }
        return false;
    }
}
