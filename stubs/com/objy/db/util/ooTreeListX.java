// Stand-in for the host object-database API: a persistent list.
package com.objy.db.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import com.objy.db.app.ooObj;

public class ooTreeListX extends ooObj implements List
{
    /**
     * The whole list lives in one in-memory ArrayList of this object, where the host's scalable
     * list keeps its elements in persistent B-tree nodes that are read as needed.
     */
    private ArrayList<Object> list = new ArrayList<Object>();

    public int size()
    {
        fetch();
        return list.size();
    }

    public boolean isEmpty()
    {
        fetch();
        return list.isEmpty();
    }

    public boolean contains(Object object)
    {
        fetch();
        return list.contains(object);
    }

    public Iterator iterator()
    {
        fetch();
        return list.iterator();
    }

    public Object[] toArray()
    {
        fetch();
        return list.toArray();
    }

    public Object[] toArray(Object[] array)
    {
        fetch();
        return list.toArray(array);
    }

    public boolean add(Object object)
    {
        markModified();
        return list.add(object);
    }

    public boolean remove(Object object)
    {
        markModified();
        return list.remove(object);
    }

    public boolean containsAll(Collection objects)
    {
        fetch();
        return list.containsAll(objects);
    }

    public boolean addAll(Collection objects)
    {
        markModified();
        return list.addAll(objects);
    }

    public boolean addAll(int index, Collection objects)
    {
        markModified();
        return list.addAll(index, objects);
    }

    public boolean removeAll(Collection objects)
    {
        markModified();
        return list.removeAll(objects);
    }

    public boolean retainAll(Collection objects)
    {
        markModified();
        return list.retainAll(objects);
    }

    public void clear()
    {
        markModified();
        list.clear();
    }

    public Object get(int index)
    {
        fetch();
        return list.get(index);
    }

    public Object set(int index, Object object)
    {
        markModified();
        return list.set(index, object);
    }

    public void add(int index, Object object)
    {
        markModified();
        list.add(index, object);
    }

    public Object remove(int index)
    {
        markModified();
        return list.remove(index);
    }

    public int indexOf(Object object)
    {
        fetch();
        return list.indexOf(object);
    }

    public int lastIndexOf(Object object)
    {
        fetch();
        return list.lastIndexOf(object);
    }

    public ListIterator listIterator()
    {
        fetch();
        return list.listIterator();
    }

    public ListIterator listIterator(int index)
    {
        fetch();
        return list.listIterator(index);
    }

    public List subList(int fromIndex, int toIndex)
    {
        fetch();
        return list.subList(fromIndex, toIndex);
    }
}
