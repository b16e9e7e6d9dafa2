package com.solnevia.impl.plugins.adp.tasking;

import com.solnevia.impl.plugins.adp.ContainerHandle;
import com.solnevia.impl.plugins.adp.ContainerListener;
import com.solnevia.impl.plugins.adp.PlacementException;
import com.solnevia.impl.plugins.adp.StorageContainer;
import com.solnevia.impl.plugins.adp.StorageContainerHandle;
import com.solnevia.impl.plugins.adp.persistent.PersistentStorage;
import com.objy.db.LockNotGrantedException;
import com.objy.db.app.Session;
import com.objy.db.app.storage.ooContObj;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The GetLockedStorageContainerTask is a shared behavior for any task which 
 * returns a locked storage container to the requesting session. When a container
 * is locked on behalf of a session, it is actually locked immediately to the
 * system session on the container's server. However, it is then read and upgraded
 * by the requesting session - thus taking its object/segment locks in the requesting
 * session's lock pool on the requesting server - and finally released by the system
 * session. In this way, the locks remain held on behalf of the requesting session
 * while avoiding the even then possibility of a zombie lock on the container and
 * it's segment availability data.
 */
public abstract class GetLockedStorageContainerTask extends GetLockedContainerTask<StorageContainerHandle>
{
  private static final Logger logger = LoggerFactory.getLogger(GetLockedStorageContainerTask.class);
  
  private ContainerListener _containerListener = null;
  
  public void setContainerListener(ContainerListener cl)
  {
    _containerListener = cl;
  }
  
  /**
   * Runs with no placement transaction open, since processResult commits first. Returns the oid of
   * a new container, committed so the requesting session can read it.
   */
  private long requestNewContainer(PersistentStorage candidate, String groupName)
  {
    Session placementSession = getPlacementSession();    
    // The listener hook runs in its own transaction; its failures are logged and swallowed so
    // creation still proceeds.
    if (_containerListener != null)
    {
      try
      {
        setPlacementSessionMode(0, 1, 8);
        placementSession.begin();
        logger.debug("Container task calling 'prepareForNewContainer' for group {}", groupName);
        _containerListener.prepareForNewContainer(groupName);
        placementSession.commit();
      } 
      catch (LockNotGrantedException n)
      {
        logger.debug("Locking error in 'prepareForNewContainer' for group {} : {}", groupName, ((n.getMessage() != null) ? n.getMessage() : n.getClass().getName()));
      }
      catch (Exception ex)
      {
        logger.warn("Unexpected error in 'prepareForNewContainer'  for group {} : {}", groupName, ((ex.getMessage() != null) ? ex.getMessage() : ex.getClass().getName()));
      }
      finally
      {
        try
        {
          if (placementSession.isOpen()) placementSession.abort();
        }
        catch (Exception ex2)
        {
          logger.error("Cannot abort 'prepareForNewContainer' transaction for group {} : {}", groupName, ((ex2.getMessage() != null) ? ex2.getMessage() : ex2.getClass().getName()));
        }
        // Restores the mode used by the container tasks after the hook transaction changed it.
        setPlacementSessionMode(getDefaultLockWait(), 2, 0);
      }
    }
    placementSession.begin();
    // Locks the storage provider in the same transaction that creates the container.
    candidate.lock(11);
    StorageContainer sc = candidate.provideNewContainer(_containerListener);
    long candidateOid = sc.getContObjOid();
    placementSession.commit();
    return candidateOid;
  }

  /**
   * A null candidate throws NO_AVAILABLE_CONTAINER_IN_GROUP. When creation is required, the
   * caller's transaction is committed, the container is created in separate transactions, and a
   * new transaction begins before locking it, so the caller's later commit still has one open.
   */
  protected LockedContainerResult processResult(LockedContainerResult candidate, String groupName)
    throws PlacementException
  {
    LockedContainerResult rslt = candidate;
    if (rslt == null) throw PlacementException.NO_AVAILABLE_CONTAINER_IN_GROUP(groupName);
    if (rslt.isCreateRequired())
    {
      Session placementSession = getPlacementSession();
      placementSession.commit();
      long candidateOid = requestNewContainer(rslt.getStorageProvider(), rslt.getGroupName());
      placementSession.begin();
      // A lock failure here propagates rather than yielding null.
      rslt = lockForRequestingSession(candidateOid);
    }
    return rslt;
  }

  @Override
  protected ContainerHandle getContainerHandle(ooContObj oo)
  {
    return StorageContainerHandle.fromStorageContainer((StorageContainer)oo);
  }

}
