package com.solnevia.navigation.qualifiers;

import com.solnevia.navigation.Hop;
import com.solnevia.navigation.Path;
import com.solnevia.navigation.Qualifier;

/**
 * This qualifier allows you to qualify the last hop in a path against a list of
 * element Ids (Edges or Vertex Ids)
 * 
 */
public class ElementList implements Qualifier {

    private long[] _idList = null;

    /**
     * Constructor. Pass in a list of element Ids that will be
     * qualified by this qualifier
     * 
     * @param ids
     */
    public ElementList(long... ids) {
        _idList = ids;
    }

    @Override
    public boolean qualify(Path path) {
        Hop hop = path.getFinalHop();
        long vId = hop.getVertexHandle().getId();
        // Hops without an edge keep eId at 0, so an id of 0 in the list matches every such hop.
        long eId = 0;

        if (hop.hasEdge()) {
            eId = hop.getEdgeHandle().getId();
        }

        for (int i = 0; i < _idList.length; i++) {
            // A hop qualifies if either its vertex id or its edge id is in the list. An empty list
            // rejects everything.
            if ((vId == _idList[i]) || (eId == _idList[i])) {
                return true;
            }
        }
        return false;
    }
}
