package com.solnevia.navigation.qualifiers;

/**
 * A class to allow you to do predicate checking on a final vertex in a
 * <b>Path</b>
 * 
 */
public class PathPredicate extends VertexPredicate {

    /**
     * The type id used by every instance built through this constructor, unless a subclass
     * overwrites it.
     */
    private static final long DEFAULT_TYPE_ID = 15011;

    /**
     * Constructor.
     * 
     * @param predicate The predicate to filter on.
     */
    public PathPredicate(String predicate) {
        super(DEFAULT_TYPE_ID, predicate);
    }
}
