// Stand-in for the host object-database API: thrown when a lock request would deadlock.
package com.objy.db;

import com.objy.db.app.ooId;

public class DeadlockException extends ObjyRuntimeException
{
    private final ooId oid;

    public DeadlockException(String message, ooId oid)
    {
        super(message);
        this.oid = oid;
    }

    /** The object whose lock was requested. */
    public ooId getOID()
    {
        return oid;
    }
}
