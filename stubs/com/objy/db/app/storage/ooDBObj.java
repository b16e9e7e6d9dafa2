// Stand-in for the host object-database API: the storage view of a database.
package com.objy.db.app.storage;

public class ooDBObj extends com.objy.db.app.ooDBObj
{
    public ooContObj getDefaultContainer()
    {
        return lookupContainer("default");
    }

    @Override
    public ooContObj lookupContainer(String name)
    {
        return (ooContObj) super.lookupContainer(name);
    }
}
