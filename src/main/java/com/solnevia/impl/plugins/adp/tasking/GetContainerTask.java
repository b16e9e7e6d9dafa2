/*
 * Hands the requesting session a locked container from the named group. The group offers
 * candidates to this task as the lock acquirer. processResult then either throws when none is left
 * or, when a create is required, makes a new container and locks it for the requester.
 * PlacementExceptions pass through as they are, and other exceptions become container allocation
 * failures.
 */
package com.solnevia.impl.plugins.adp.tasking;

import com.solnevia.impl.plugins.adp.PlacementException;
import com.solnevia.impl.plugins.adp.StorageContainerHandle;
import com.solnevia.impl.plugins.adp.persistent.PersistentGroup;
import com.objy.db.app.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The GetContainerTask retrieves the next available container from the group.
 */
public class GetContainerTask extends GetLockedStorageContainerTask
{
  private static final Logger logger = LoggerFactory.getLogger(GetContainerTask.class);

  private String _groupName;

  public GetContainerTask(String groupName)
  {
    _groupName = groupName;
  }

  @Override
  public StorageContainerHandle call()
    throws PlacementException
  {
    logger.debug("Processing get initial container from thread {}", _requestingThreadId);
    Session session = getPlacementSession();
    LockedContainerResult rslt = null;
    try
      {
        setPlacementSessionMode(getDefaultLockWait(), 2, 0);
        session.begin();
        PersistentGroup g = getGroupByName(_groupName);
        rslt = g.getAvailableContainer(this); // uses canAquireLock behavior of GetLockedContainerTask
        // processResult may commit and begin the placement session again when it creates a
        // container, so the commit below can close a second transaction.
        rslt = processResult(rslt, _groupName);
        session.commit();
      }
    catch  (PlacementException ex)
      {
        // Rethrown as is so that NO_AVAILABLE_CONTAINER_IN_GROUP or UNKNOWN_STORAGE_GROUP are not
        // rewrapped by the generic handler below.
        throw ex;
      }
    catch (Exception exx)
      {
        logger.debug("ADP unable to supply container for group {} : {}", _groupName, ((exx.getMessage() != null) ? exx.getMessage() : exx.getClass().getName()));
        throw PlacementException.FAILED_CONTAINER_ALLOCATION(exx);
      }
    finally
      {
        if (session.isOpen()) session.abort();
      }
    
    // The cast holds because GetLockedStorageContainerTask builds its handles with
    // StorageContainerHandle.fromStorageContainer.
    return (StorageContainerHandle)rslt.getContainerHandle();
  }

}
