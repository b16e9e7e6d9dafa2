// Stand-in for the host object-database API: a persistent list.
package com.objy.db.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import com.objy.db.app.ooObj;

public class ooTreeListX extends ooObj implements List
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public int size() { throw new UnsupportedOperationException(ISSUE); }

    public boolean isEmpty() { throw new UnsupportedOperationException(ISSUE); }

    public boolean contains(Object object) { throw new UnsupportedOperationException(ISSUE); }

    public Iterator iterator() { throw new UnsupportedOperationException(ISSUE); }

    public Object[] toArray() { throw new UnsupportedOperationException(ISSUE); }

    public Object[] toArray(Object[] array) { throw new UnsupportedOperationException(ISSUE); }

    public boolean add(Object object) { throw new UnsupportedOperationException(ISSUE); }

    public boolean remove(Object object) { throw new UnsupportedOperationException(ISSUE); }

    public boolean containsAll(Collection objects) { throw new UnsupportedOperationException(ISSUE); }

    public boolean addAll(Collection objects) { throw new UnsupportedOperationException(ISSUE); }

    public boolean addAll(int index, Collection objects) { throw new UnsupportedOperationException(ISSUE); }

    public boolean removeAll(Collection objects) { throw new UnsupportedOperationException(ISSUE); }

    public boolean retainAll(Collection objects) { throw new UnsupportedOperationException(ISSUE); }

    public void clear() { throw new UnsupportedOperationException(ISSUE); }

    public Object get(int index) { throw new UnsupportedOperationException(ISSUE); }

    public Object set(int index, Object object) { throw new UnsupportedOperationException(ISSUE); }

    public void add(int index, Object object) { throw new UnsupportedOperationException(ISSUE); }

    public Object remove(int index) { throw new UnsupportedOperationException(ISSUE); }

    public int indexOf(Object object) { throw new UnsupportedOperationException(ISSUE); }

    public int lastIndexOf(Object object) { throw new UnsupportedOperationException(ISSUE); }

    public ListIterator listIterator() { throw new UnsupportedOperationException(ISSUE); }

    public ListIterator listIterator(int index) { throw new UnsupportedOperationException(ISSUE); }

    public List subList(int fromIndex, int toIndex) { throw new UnsupportedOperationException(ISSUE); }
}
