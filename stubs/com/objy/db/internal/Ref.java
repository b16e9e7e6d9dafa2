// Stand-in for the host object-database API: a view onto a named reference slot of a persistent object.
package com.objy.db.internal;

import com.objy.db.app.ooFDObj;
import com.objy.db.app.ooObj;
import com.objy.pm.ooId;

public class Ref<T>
{
    private final ooObj owner;
    private final String slotName;

    public Ref(ooObj owner, String slotName)
    {
        this.owner = owner;
        this.slotName = slotName;
    }

    @SuppressWarnings("unchecked")
    public T getObject()
    {
        return (T) ooFDObj.live(ooFDObj.slotsOf(owner).get(slotName));
    }

    public void setObject(T object)
    {
        ooFDObj.slotsOf(owner).put(slotName, object);
        ooFDObj.modified(owner);
    }

    /** The target's id, or null when the slot is empty. */
    public ooId getOid()
    {
        T target = getObject();
        return target == null ? null : ooFDObj.toOid(ooFDObj.idOf(target), 0);
    }

    @SuppressWarnings("unchecked")
    public void setOid(com.objy.db.app.ooId oid)
    {
        setObject(oid == null ? null : (T) owner.getSession().getFD().objectFrom(oid));
    }
}
