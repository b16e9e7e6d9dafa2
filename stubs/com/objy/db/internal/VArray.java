// Stand-in for the host object-database API: a view onto a named variable-size array slot of a persistent object.
package com.objy.db.internal;

import java.util.ArrayList;
import java.util.List;

import com.objy.db.app.ooFDObj;
import com.objy.db.app.ooObj;
import com.objy.pm.ooId;

public class VArray<T>
{
    private final ooObj owner;
    private final String slotName;

    public VArray(ooObj owner, String slotName)
    {
        this.owner = owner;
        this.slotName = slotName;
    }

    /** Grows with empty elements or cuts off the tail. */
    public void resize(int size)
    {
        List<Object> elements = elements();
        while (elements.size() < size)
            elements.add(null);
        while (elements.size() > size)
            elements.remove(elements.size() - 1);
        ooFDObj.modified(owner);
    }

    @SuppressWarnings("unchecked")
    public T getAt(int index)
    {
        return (T) ooFDObj.live(elements().get(index));
    }

    public void setAt(T object, int index)
    {
        elements().set(index, object);
        ooFDObj.modified(owner);
    }

    public ooId getOidAt(int index)
    {
        T element = getAt(index);
        return element == null ? null : ooFDObj.toOid(ooFDObj.idOf(element), 0);
    }

    /** The index of the first element with this id, or -1. */
    public int indexOf(com.objy.db.app.ooId oid)
    {
        return indexOf(0, oid);
    }

    /** The index of the first element from fromIndex on with this id, or -1. */
    public int indexOf(int fromIndex, com.objy.db.app.ooId oid)
    {
        long id = ooFDObj.packed(oid);
        List<Object> elements = elements();
        for (int i = Math.max(0, fromIndex); i < elements.size(); i++)
        {
            Object element = ooFDObj.live(elements.get(i));
            if (element != null && ((ooObj) element).isPersistent() && ooFDObj.idOf(element) == id)
                return i;
        }
        return -1;
    }

    /** Stand-in extra: the number of elements. */
    public int size()
    {
        return elements().size();
    }

    @SuppressWarnings("unchecked")
    private List<Object> elements()
    {
        List<Object> elements = (List<Object>) ooFDObj.slotsOf(owner).get(slotName);
        if (elements == null)
        {
            elements = new ArrayList<Object>();
            ooFDObj.slotsOf(owner).put(slotName, elements);
        }
        return elements;
    }
}
