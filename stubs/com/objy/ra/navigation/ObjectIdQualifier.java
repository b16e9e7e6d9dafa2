// Stand-in for the host object-database API: a path test that the path ends at a given object.
package com.objy.ra.navigation;

import com.objy.db.app.ooObj;
import com.objy.ra.PathQualifier;

public class ObjectIdQualifier extends PathQualifier
{
    private final ooObj object;

    public ObjectIdQualifier(ooObj object)
    {
        this.object = object;
    }
}
