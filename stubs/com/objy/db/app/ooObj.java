// Stand-in for the host object-database API: the base of every persistent class. Its state is its plain
// Java fields; the federation's store (ooFDObj) keeps the ids, the slots behind Ref, VArray and relationship
// fields, and writes the objects to disk at commit.
package com.objy.db.app;

import java.util.HashMap;
import java.util.Map;

import com.objy.db.ObjectIsDeadException;
import com.objy.db.ObjectNotPersistentException;

public class ooObj
{
    /** Packed id (slot<<48 | page<<32 | oc<<16 | db); 0 while not persistent. */
    transient long oid;
    transient ooFDObj fd;
    transient boolean dead;
    /** Stored slots behind the Ref, VArray and relationship fields, by field name. */
    transient Map<String, Object> slots;

    public ooObj()
    {
        ooFDObj.initViews(this);
    }

    public void persist()
    {
        persist(null);
    }

    public void persist(PlacementConditions conditions)
    {
        ooFDObj.current().persist(this, conditions, null);
    }

    /** Persists object next to this one. */
    public void cluster(ooObj object)
    {
        if (object.oid == 0)
            fd().persist(object, null, this);
    }

    public void fetch()
    {
        checkAlive();
    }

    public void markModified()
    {
        checkAlive();
        if (fd != null)
            fd.touched(this);
    }

    /** The project's GenericComparator calls it on lookups as on puts: in a read transaction it only loads the object. */
    public void write()
    {
        Session session = Session.getCurrent();
        if (session != null && session.getOpenMode() == 1)
            fetch();
        else
            markModified();
    }

    /** Host indexes over this object: the stand-in evaluates queries on the fields, so only the change is noted. */
    public void updateIndexes()
    {
        markModified();
    }

    public void delete()
    {
        checkAlive();
        fd().delete(this);
    }

    public void lock(int lockMode)
    {
        fd().lock(getContainer().getOid(), lockMode);
    }

    public boolean isPersistent()
    {
        return oid != 0 && !dead;
    }

    public boolean isValid()
    {
        return isPersistent();
    }

    public ooId getOid()
    {
        return getOid(false);
    }

    public ooId getOid(boolean withTypeNumber)
    {
        return ooFDObj.toOid(fd().idOf(this), withTypeNumber ? ooFDObj.typeNumberOf(this) : 0);
    }

    public com.objy.db.app.storage.ooContObj getContainer()
    {
        return fd().containerOf(fd().idOf(this));
    }

    public Session getSession()
    {
        return Session.getCurrent();
    }

    public com.objy.pm.Persistor getPersistor()
    {
        return new com.objy.pm.Persistor(this);
    }

    /** The number of stored fields and slots. */
    public int size()
    {
        return ooFDObj.fieldsOf(getClass()).size() + (slots == null ? 0 : slots.size());
    }

    Map<String, Object> slots()
    {
        if (slots == null)
            slots = new HashMap<String, Object>();
        return slots;
    }

    private ooFDObj fd()
    {
        if (fd == null)
            throw new ObjectNotPersistentException("The object is not persistent: " + getClass().getName());
        return fd;
    }

    private void checkAlive()
    {
        if (dead)
            throw new ObjectIsDeadException("The object has been deleted: " + ooFDObj.toOid(oid, 0).getString());
    }
}
