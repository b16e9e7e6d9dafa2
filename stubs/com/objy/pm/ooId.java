// Stand-in for the host object-database API: the object id handed back by the host's own layer (refs, arrays, query results).
package com.objy.pm;

import com.objy.db.ObjyRuntimeException;

public class ooId extends com.objy.db.app.ooId
{
    public ooId(int db, int oc, int page, int slot, long typeN)
    {
        super(db, oc, page, slot, typeN);
    }

    /** Parses the form written by getString(), #db-oc-page-slot, and #db-oc-page-slot:n with the type number n. */
    public static ooId oidFrom(String text)
    {
        String[] parts = text.trim().replaceFirst("^#", "").split("[-:]");
        if (parts.length != 4 && (parts.length != 5 || !text.contains(":")))
            throw new ObjyRuntimeException("Not an object id: " + text);
        try
        {
            return new ooId(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                    Integer.parseInt(parts[3]), parts.length == 5 ? Long.parseLong(parts[4]) : 0);
        }
        catch (NumberFormatException e)
        {
            throw new ObjyRuntimeException("Not an object id: " + text);
        }
    }
}
