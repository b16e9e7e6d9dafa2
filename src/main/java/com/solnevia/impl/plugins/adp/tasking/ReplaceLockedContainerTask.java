/*
 * Swaps a container that a caller found locked or dead for another available container from the
 * same storage, returning the handle that processResult builds from the owner's answer. Unlike the
 * full-container replacement, the storage is only read, not write-locked, and the container being
 * replaced is not marked in any way. A PlacementException is rethrown as is; any other exception
 * is logged and wrapped as a container-allocation failure, and an open transaction is aborted.
 */
package com.solnevia.impl.plugins.adp.tasking;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.adp.PlacementException;
import com.solnevia.impl.plugins.adp.StorageContainerHandle;
import com.solnevia.impl.plugins.adp.persistent.PersistentStorage;
import com.objy.db.app.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces a locked or dead storage container with an available one.
 */
public class ReplaceLockedContainerTask extends GetLockedStorageContainerTask
{
    private static final Logger logger = LoggerFactory.getLogger(ReplaceLockedContainerTask.class);
    
    private StorageContainerHandle _existing = null;
    
    public ReplaceLockedContainerTask(StorageContainerHandle locked)
    {
        _existing = locked;
    }
    
    @Override
    public StorageContainerHandle call() throws PlacementException
    {
        Session session = getPlacementSession();
        LockedContainerResult result = null;
        try
        {
            logger.debug("Processing replacement for (locked/dead) container from thread {}", _requestingThreadId);
            setPlacementSessionMode(getDefaultLockWait(), 2, 0);
            session.begin();
            // Resolved by oid only; no lock is requested on the storage here.
            PersistentStorage localStorage = (PersistentStorage)session.getFD().objectFrom(ObjectivityUtilities.getOidFromLong(_existing.getPersistentStorageOid()));
            String group = localStorage.getStorageId();
            logger.debug("Returned container is from storage group {}", group);
            LockedContainerResult refresh = localStorage.getOwner().getAvailableContainer(localStorage, this);
            result = processResult(refresh, group);
            session.commit();
        }
        catch (PlacementException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // Falls back to the exception's class name when it has no message.
            logger.debug("ADP unable to replace container for group : {}", e.getMessage() == null ? e.getClass().getName() : e.getMessage());
            throw PlacementException.FAILED_CONTAINER_ALLOCATION(e);
        }
        finally
        {
            if (session.isOpen()) session.abort();
        }
        return (StorageContainerHandle)result.getContainerHandle();
    }
}
