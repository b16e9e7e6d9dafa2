package com.solnevia.indexing;

import com.solnevia.Element;

/**
 * Exposes an iterator over index entries that supports the capability to be closed.  If applicable, implementations will
 * release any locks, move off pages, or other similar resources on invocation of the <code>close()</code> method.
 *
 * @param <T> The type of base object stored in this index.  May implement the Node, Edge or Element interfaces.
 */
public interface IndexIterable<T extends Element> extends Iterable<T>
{
    /**
     * Releases any locks and closes the iterable.  Note, after closing an iterable, it will return the empty iterator
     * when returning iterators, so it can be safely closed from within a loop without issue.
     */
    public void close();
}
