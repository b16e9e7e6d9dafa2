package com.solnevia.impl.plugins.pbp.tasking;

/**
 * Interface used to abstract how locks on objects by handle or oid are managed.
 * This is used to encapsulate singleton-session and multi-session locking 
 * management.
 *
 */
public interface LockAquirer
{
    /**
     * Attempts to acquire a lock on the object with the given oid.
     */
    public LockedObjectResult canAquireLock(long inOid);
    /**
     * Attempts to acquire a lock of the given mode on the object with the given oid.
     */
    public LockedObjectResult canAquireLock(long inOid, int lockMode);
}
