// Stand-in for the host object-database API: an iterator over stored objects that must be closed.
package com.objy.db.app;

import java.util.NoSuchElementException;

public class Iterator implements java.util.Iterator
{
    private java.util.Iterator<?> source;

    /** Stand-in extra: iterates over what source gives. */
    public Iterator(Iterable<?> source)
    {
        this(source.iterator());
    }

    /** Stand-in extra: iterates over what source gives. */
    public Iterator(java.util.Iterator<?> source)
    {
        this.source = source;
    }

    public boolean hasNext()
    {
        return source != null && source.hasNext();
    }

    public Object next()
    {
        if (source == null)
            throw new NoSuchElementException("The iterator is closed");
        return source.next();
    }

    public boolean isOpen()
    {
        return source != null;
    }

    public void close()
    {
        source = null;
    }

    public void remove()
    {
        throw new UnsupportedOperationException("remove");
    }
}
