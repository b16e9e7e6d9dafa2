/*
 * Supplies an iterator that is always exhausted: hasNext returns false, next throws
 * NoSuchElementException and remove is unsupported.
 */
package com.solnevia.impl.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over nothing.
 */
public class EmptyIterator<T> implements Iterator<T> {

    public boolean hasNext() {
        return false;
    }

    public T next() {
        throw new NoSuchElementException();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
