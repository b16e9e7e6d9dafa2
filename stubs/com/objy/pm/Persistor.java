// Stand-in for the host object-database API: the host-side state of a persistent object (ooObj.getPersistor()).
package com.objy.pm;

import com.objy.db.app.Session;
import com.objy.db.app.ooFDObj;
import com.objy.db.app.ooObj;

public class Persistor
{
    private final ooObj object;

    public Persistor(ooObj object)
    {
        this.object = object;
    }

    /** The object's id as one long: slot<<48 | page<<32 | oc<<16 | db. */
    public long connectionId()
    {
        return ooFDObj.idOf(object);
    }

    public long getTypeNumber()
    {
        return com.objy.as.app.d_Module.typeNumberOf(object.getClass());
    }

    public Session getSession()
    {
        return object.getSession();
    }
}
