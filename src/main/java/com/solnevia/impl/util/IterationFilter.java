/*
 * Wraps an iterable so that iteration yields only the items for which the subclass's passes method
 * returns true. Each iterator reads its own source iterator, tests items only when hasNext asks,
 * and holds at most one passing item ahead.
 */
package com.solnevia.impl.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Lets through only the items that pass; the items are tested lazily while iterating.
 */
public abstract class IterationFilter<T> {

    public IterationFilter() {
    }

    public abstract boolean passes(T itemInQuestion);

    /**
     * Each iterator of the returned iterable starts a new pass over source.
     */
    public Iterable<T> filter(final Iterable<T> source) {
        return new Iterable<T>() {
            public Iterator<T> iterator() {
                final Iterator<T> iter = source.iterator();
                return new Iterator<T>() {
                    private T _next;
                    private boolean _ready = false;

                    public boolean hasNext() {
                        // Skips failing items until one passes; while an item is held, repeated
                        // hasNext calls take nothing more from source.
                        while (!_ready && iter.hasNext()) {
                            T item = iter.next();
                            if (passes(item)) {
                                _next = item;
                                _ready = true;
                            }
                        }
                        return _ready;
                    }

                    public T next() {
                        if (!hasNext())
                            throw new NoSuchElementException();
                        // Clearing the flag makes the next hasNext fetch a new item instead of
                        // returning this one again.
                        _ready = false;
                        return _next;
                    }

                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }
}
