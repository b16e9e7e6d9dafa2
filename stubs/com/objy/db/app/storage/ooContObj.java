// Stand-in for the host object-database API: a container as seen by the storage layer.
package com.objy.db.app.storage;

public class ooContObj extends com.objy.db.app.ooContObj
{
    public ooDBObj getDB()
    {
        return storageDB();
    }
}
