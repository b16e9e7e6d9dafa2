/*
 * Replaces a storage container that has filled up. In one transaction it write-locks the
 * container's storage, tells the storage the container is full, asks the storage's owner for
 * another available container, and returns the handle that processResult builds from that answer.
 * A PlacementException passes through unchanged; any other exception is logged and wrapped as a
 * container-allocation failure, and an open transaction is aborted on the way out.
 */
package com.solnevia.impl.plugins.adp.tasking;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.adp.PlacementException;
import com.solnevia.impl.plugins.adp.StorageContainerHandle;
import com.solnevia.impl.plugins.adp.persistent.PersistentContainer;
import com.solnevia.impl.plugins.adp.persistent.PersistentStorage;
import com.objy.db.app.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the replacement of a storage container that has become full.
 */
public class ReplaceFullContainerTask extends GetLockedStorageContainerTask
{
    private static final Logger logger = LoggerFactory.getLogger(ReplaceFullContainerTask.class);
    
    private StorageContainerHandle _existing = null;

    public ReplaceFullContainerTask(StorageContainerHandle full)
    {
        _existing = full;
    }
    
    @Override
    public StorageContainerHandle call() throws PlacementException
    {
        Session session = getPlacementSession();
        LockedContainerResult result = null;
        try
        {
            logger.debug("Processing replacement for full container from thread {}", _requestingThreadId);
            setPlacementSessionMode(getDefaultLockWait(), 2, 0);
            session.begin();
            // The write lock on the storage keeps concurrent replacements against the same storage
            // from interleaving while the full container is recorded and a new one chosen.
            PersistentStorage localStorage = (PersistentStorage)obtainWriteLockForPlacementObject(_existing.getPersistentStorageOid());
            String group = localStorage.getStorageId();
            logger.debug("Full container is from storage group {}", group);
            PersistentContainer existing = (PersistentContainer)session.getFD().objectFrom(ObjectivityUtilities.getOidFromLong(_existing.getPersistentContainerOid()));
            localStorage.containerFull(existing);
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
            logger.debug("ADP unable to replace full container for group : {}", e.getMessage() == null ? e.getClass().getName() : e.getMessage());
            throw PlacementException.FAILED_CONTAINER_ALLOCATION(e);
        }
        finally
        {
            if (session.isOpen()) session.abort();
        }
        return (StorageContainerHandle)result.getContainerHandle();
    }
}
