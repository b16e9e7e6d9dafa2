// Stand-in for the host object-database API: a persistent sorted set ordered by a persistent comparator.
package com.objy.db.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import com.objy.db.app.ooFDObj;
import com.objy.db.app.ooObj;

public class ooTreeSetX extends ooObj
{
    private ooCompare comparator;
    private int nodeSize;
    private boolean unique;
    private ArrayList<Object> elements = new ArrayList<Object>();

    public ooTreeSetX(ooCompare comparator, int nodeSize, boolean unique)
    {
        this.comparator = comparator;
        this.nodeSize = nodeSize;
        this.unique = unique;
    }

    /** Inserts in order; an element comparing equal to one in the set is not added. */
    @SuppressWarnings("unchecked")
    public boolean add(Object object)
    {
        markModified();
        int low = 0;
        int high = elements.size();
        while (low < high)
        {
            int mid = (low + high) >>> 1;
            int order = comparator.compare(elements.get(mid), object);
            if (order == 0)
                return false;
            if (order < 0)
                low = mid + 1;
            else
                high = mid;
        }
        elements.add(low, object);
        return true;
    }

    public boolean remove(Object object)
    {
        markModified();
        for (int i = 0; i < elements.size(); i++)
        {
            // Only the very same instance (==) is removed, so a distinct object that compares
            // equal is left in place; the library's ooTreeSetX is a SortedSet, so it treats
            // elements that compare equal under its comparator as the same.
            if (elements.get(i) == object)
            {
                elements.remove(i);
                return true;
            }
        }
        return false;
    }

    public void removeAllDeleted()
    {
        markModified();
        for (int i = elements.size() - 1; i >= 0; i--)
            if (ooFDObj.live(elements.get(i)) == null)
                elements.remove(i);
    }

    public Iterator iterator()
    {
        fetch();
        ArrayList<Object> live = new ArrayList<Object>();
        for (Object element : elements)
            if (ooFDObj.live(element) != null)
                live.add(element);
        return new ooCollectionIterator(live, comparator);
    }

    public Comparator comparator()
    {
        fetch();
        return comparator;
    }

    @Override
    public int size()
    {
        fetch();
        return elements.size();
    }
}
