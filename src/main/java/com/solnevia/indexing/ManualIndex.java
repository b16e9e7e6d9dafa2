package com.solnevia.indexing;

import com.solnevia.Element;

/**
 * Extends the base {@link com.solnevia.indexing.Index} interface to allow fine grained control of a manual index.  Only locking is not directly exposed in this interface.  The interface methods 
 * should be used to administra manual indexes as necessary.
 *
 * @param <T> The type of object held in this index.
 */
public interface ManualIndex<T extends Element> extends Index<T> {
    /**
     * Adds or removes one element's entry in this index; either call may fail with IndexException.
     */
    public void put(T element) throws IndexException;
    public void remove(T element) throws IndexException; 
}
