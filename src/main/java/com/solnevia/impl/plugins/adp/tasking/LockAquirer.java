package com.solnevia.impl.plugins.adp.tasking;

import com.solnevia.impl.plugins.adp.persistent.PersistentContainer;

/**
 * Interface for objects that need to lock persistent objects against the database.
 */
public interface LockAquirer
{
    /**
     * Obtain a lock for the provided container.
     *  
     * @param container to check.
     * @return The aquired lock producing the given container or <code>null</code> if this lock aquirer
     * can not aquire a lock.
     */
    public LockedContainerResult canAquireLock(PersistentContainer container);
}
