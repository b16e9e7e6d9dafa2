/*
 * Chains a list of iterables into one sequence in list order. Each iterator walks the list from
 * the start and opens the next inner iterator only when the current one is used up.
 */
package com.solnevia.impl.util;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over several iterables one after the other.
 */
public class MultiIterator<T> implements Iterable<T> {

    private final List<? extends Iterable<T>> _iterables;

    public MultiIterator(List<? extends Iterable<T>> iterables) {
        _iterables = iterables;
    }

    /**
     * Each call starts a new pass from the first iterable.
     */
    public Iterator<T> iterator() {
        final Iterator<? extends Iterable<T>> outer = _iterables.iterator();
        return new Iterator<T>() {
            // Starting with an empty iterator makes the first hasNext pull in the first iterable.
            private Iterator<T> _current = new EmptyIterator<T>();

            public boolean hasNext() {
                // The loop skips empty iterables: for [] then [a], the result is a.
                while (!_current.hasNext() && outer.hasNext())
                    _current = outer.next().iterator();
                return _current.hasNext();
            }

            public T next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                return _current.next();
            }

            public void remove() {
                _current.remove();
            }
        };
    }
}
