// Stand-in for the host object-database API: a persistent map from names to objects.
package com.objy.db.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.objy.db.app.Iterator;
import com.objy.db.app.ooFDObj;
import com.objy.db.app.ooObj;

public class ooMap extends ooObj
{
    /**
     * Entries are kept in a TreeMap, so keys and elements come out in name order; the host's name
     * map is a hash table and promises no order.
     */
    private TreeMap<String, Object> entries = new TreeMap<String, Object>();

    /** Adds the entry unless the name is taken; returns whether it was added. */
    public boolean add(Object object, String name)
    {
        if (isMember(name))
            return false;
        forceAdd(object, name);
        return true;
    }

    public void forceAdd(Object object, String name)
    {
        markModified();
        entries.put(name, object);
    }

    public void replace(Object object, String name)
    {
        forceAdd(object, name);
    }

    public void remove(String name)
    {
        markModified();
        entries.remove(name);
    }

    public boolean isMember(String name)
    {
        return lookup(name) != null;
    }

    /** The object named name, or null. */
    public Object lookup(String name)
    {
        fetch();
        return ooFDObj.live(entries.get(name));
    }

    public Object lookup(String name, int lockMode)
    {
        if (isPersistent())
            lock(lockMode);
        return lookup(name);
    }

    public Object lookupObj(String name)
    {
        return lookup(name);
    }

    public long getElementCount()
    {
        return live().size();
    }

    public Iterator keys()
    {
        return new Iterator(new ArrayList<String>(live().keySet()));
    }

    public Iterator elements()
    {
        return new Iterator(new ArrayList<Object>(live().values()));
    }

    private Map<String, Object> live()
    {
        fetch();
        Map<String, Object> found = new TreeMap<String, Object>();
        for (Map.Entry<String, Object> e : entries.entrySet())
            if (ooFDObj.live(e.getValue()) != null)
                found.put(e.getKey(), e.getValue());
        return found;
    }
}
