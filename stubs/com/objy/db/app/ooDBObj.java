// Stand-in for the host object-database API: a database of a federation; its number is the first part of
// every object id in it.
package com.objy.db.app;

import java.util.ArrayList;
import java.util.List;

public class ooDBObj
{
    ooFDObj fd;
    int number;

    public ooFDObj getFD()
    {
        return fd;
    }

    public ooId getOid()
    {
        return new com.objy.pm.ooId(number, 0, 0, 0, 0);
    }

    public long getNumber()
    {
        return number;
    }

    public String getName()
    {
        return fd.dbName(number);
    }

    public String getHostName()
    {
        return ooFDObj.localHost();
    }

    public String getPathName()
    {
        return fd.dataFile().getAbsolutePath();
    }

    public long getPageSize()
    {
        return fd.getPageSize();
    }

    public void addContainer(ooContObj container, int hash, String name, long initialPages, long growthPercent)
    {
        fd.addContainer(number, container, name);
    }

    public ooContObj lookupContainer(String name)
    {
        return fd.lookupContainer(number, name);
    }

    /** Persists object in this database's default container. */
    public void cluster(ooObj object)
    {
        com.objy.db.app.storage.ooContObj container = fd.lookupContainer(number, ooFDObj.DEFAULT_DB);
        if (container == null)
        {
            fd.addContainer(number, null, ooFDObj.DEFAULT_DB);
            container = fd.lookupContainer(number, ooFDObj.DEFAULT_DB);
        }
        container.cluster(object);
    }

    public void nameObj(Object object, String name)
    {
        fd.nameInDb(number, object, name);
    }

    public Object lookupObj(String name)
    {
        return fd.lookupInDb(number, name);
    }

    public Iterator scan(String className)
    {
        return new Iterator(fd.scan(number, true, Connection.current().scanClass(className)));
    }

    /** Deletes the database with every object in it. */
    public void delete()
    {
        fd.deleteDb(number);
    }
}
