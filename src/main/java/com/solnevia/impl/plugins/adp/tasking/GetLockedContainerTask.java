package com.solnevia.impl.plugins.adp.tasking;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.adp.ContainerHandle;
import com.solnevia.impl.plugins.adp.persistent.PersistentContainer;
import com.objy.db.LockNotGrantedException;
import com.objy.db.app.Session;
import com.objy.db.app.TransactionInfo;
import com.objy.db.app.ooId;
import com.objy.db.app.storage.ooContObj;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The GetLockedContainerTask is a shared behavior for any task which 
 * returns a locked container to the requesting session. When a container
 * is locked on behalf of a session, it is actually locked immediately to the
 * system session on the container's server. However, it is then read and upgraded
 * by the requesting session - thus taking its object/segment locks in the requesting
 * session's lock pool on the requesting server - and finally released by the system
 * session. In this way, the locks remain held on behalf of the requesting session
 * while avoiding the even then possibility of a zombie lock on the container and
 * it's segment availability data.
 */
public abstract class GetLockedContainerTask<T> extends ADPTask<T> implements LockAquirer
{
  private static final Logger logger = LoggerFactory.getLogger(GetLockedContainerTask.class);

  protected abstract ContainerHandle getContainerHandle(ooContObj oo);

  /**
   * Locks the container in the requesting session rather than the placement session.
   * _requestingSession must be set; the placement session is rejoined to this thread on every
   * exit.
   */
  protected LockedContainerResult lockForRequestingSession(long containerOid)
  {

    Session placementSession = getPlacementSession();
    // The placement session leaves the thread before the requesting one joins it.
    placementSession.leave();
    try
      {
        _requestingSession.join();
      }
    catch (Exception ex2)
    {
      // One retry; a second failure propagates.
      try
      {
        _requestingSession.join();
      }
      catch (RuntimeException ex3)
      {
        placementSession.join();
        throw ex3;
      }
    }
    int oldWait = _requestingSession.getWaitOption();
    // The requesting session's wait option is replaced for the lock attempt and restored in
    // finally whatever the outcome.
    _requestingSession.setWaitOption(0);
    ooId srcOid = ObjectivityUtilities.getOidFromLong(containerOid); 
    ooContObj orig = null;
    LockedContainerResult contResult = null;
    try
    {
      orig = (ooContObj)_requestingSession.getFD().objectFrom(srcOid);
      orig.refresh(11);
      // The handle is built while the requesting session holds the lock.
      contResult = LockedContainerResult.fromExisting(getContainerHandle(orig));
    }
    catch (LockNotGrantedException x)
    {
      String rId = srcOid.getString();
      String xId = ((x.getOID() != null) ? x.getOID().getString() : "null");
      logger.debug("Unable to lock container for requesting session : Requested OID {} | Exception OID {}", rId, xId);
      if (x.getTransactions() != null)
      {
        for (TransactionInfo t : x.getTransactions())
          logger.debug("\tpid : {} | tid : {}", t.getProcessID(), t.getTransactionID());
      }
      // Logs the blocking transactions, then rethrows so canAquireLock can report the container as
      // not acquired.
      throw x;
    }
    catch (RuntimeException rx)
    {
      logger.debug("Unexpected exception locking container for requesting session : {}", rx.getMessage());
      throw rx;
    }
    finally
    {
      _requestingSession.setWaitOption(oldWait);
      _requestingSession.leave();
        // Rejoins so the caller's placement transaction continues on this thread.
        placementSession.join();
    }
    return contResult;
  }

// either succeeds by locking the container - or fails without acquiring a lock (and returns null)
// there exists a contract for this method - if the lock is granted on the container, the return value must be non-null!

  @Override
  public LockedContainerResult canAquireLock(PersistentContainer location)
  {
    long candidateOid = location.getContainerId();
    LockedContainerResult contResult = null;
    try
      {
        contResult = lockForRequestingSession(candidateOid);
      }
    catch (Exception x)
      {
        // Any failure means no lock was taken, so null is returned.
        contResult = null;
      }
    return contResult;
  }

}
