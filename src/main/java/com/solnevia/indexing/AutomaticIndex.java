package com.solnevia.indexing;

import com.solnevia.Element;

/**
 * Extends the {@link com.solnevia.indexing.Index} interface to provide support for automatic indexes.  The interface methods should be used to issue administrative commands against
 * automatic indexes as requried.
 *
 * @param <T> The type of the objects that this index contains
 */
public interface AutomaticIndex<T extends Element> extends Index<T> {
    /**
     * Unlike get(), which matches one field value, this takes a whole predicate query over the
     * indexed class.
     */
    public IndexIterable<T> query(PredicateQuery query) throws IndexException;
}
