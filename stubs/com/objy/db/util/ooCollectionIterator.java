// Stand-in for the host object-database API: a positioned iterator over a sorted persistent collection.
package com.objy.db.util;

import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;

public class ooCollectionIterator implements java.util.Iterator
{
    private List<Object> elements;
    private final Comparator comparator;
    private int position = -1;

    ooCollectionIterator(List<Object> elements, Comparator comparator)
    {
        this.elements = elements;
        this.comparator = comparator;
    }

    public boolean hasNext()
    {
        return elements != null && position + 1 < elements.size();
    }

    public Object next()
    {
        if (!hasNext())
            throw new NoSuchElementException();
        return elements.get(++position);
    }

    /** The element the iterator is on, or null before the first or after the last. */
    public Object current()
    {
        return elements != null && position >= 0 && position < elements.size() ? elements.get(position) : null;
    }

    /** Moves to the first element not below key; returns whether that element equals key. */
    @SuppressWarnings("unchecked")
    public boolean goTo(Object key)
    {
        position = 0;
        while (position < elements.size() && comparator.compare(elements.get(position), key) < 0)
            position++;
        return position < elements.size() && comparator.compare(elements.get(position), key) == 0;
    }

    public void close()
    {
        elements = null;
    }

    public void remove()
    {
        throw new UnsupportedOperationException("remove");
    }
}
