// Stand-in for the host object-database API: a path test that the path ends at a given object.
package com.objy.ra.navigation;

import com.objy.db.app.ooObj;
import com.objy.ra.PathQualifier;

/**
 * Qualifies a path whose final vertex is the given object.
 */
public class ObjectIdQualifier extends PathQualifier
{
    private final ooObj object;

    public ObjectIdQualifier(ooObj object)
    {
        this.object = object;
    }

    boolean qualifies(ooObj finalVertex)
    {
        if (object == null || finalVertex == null)
            return false;
        if (object == finalVertex)
            return true;
        return object.getOid() != null && object.getOid().equals(finalVertex.getOid());
    }
}
