package com.solnevia.impl.plugins.adp.tasking;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.adp.PlacementException;
import com.solnevia.impl.plugins.adp.persistent.PersistentGroup;
import com.solnevia.impl.plugins.adp.persistent.PersistentGroupList;
import com.solnevia.impl.plugins.adp.persistent.PersistentPlacement;
import com.objy.db.app.Session;
import com.objy.db.app.ooId;
import com.objy.db.util.ooMap;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ADPTask class is the foundation class for any task designed to run under the auspices of a
 * TaskExecutor. ADPTasks are single use processes that perform a specific operation (or a sequence
 * of related operations) and then return a result - if any - to the caller. Although similar to Callable
 * (indeed, ADPTask implements Callable), ADPTasks are designed to run on dedicated server side threads
 * running within the ADP system. ADPTasks must be submitted to a TaskExecutor for asynchronous
 * processing.
 */
public abstract class ADPTask<T> implements Callable<T>
{
  private static final Logger logger = LoggerFactory.getLogger(ADPTask.class);

  private TaskExecutor _executor;
  protected Session _requestingSession; // the requesting session - if not null - MUST BE BOUND TO THE CALLING THREAD
  protected int _priority;
  protected long _requestingThreadId = 0;
  /**
   * Filled only while debug logging is on; it stays null otherwise, so logDebugData then prints
   * nothing.
   */
  private HashMap<String, String> _debugData = null;

// Various helpful behaviors for use in implementations of call method

  protected void writeDebugInfo(String key, long oid)
  {
    // The oid is converted to its string form only when debug logging is enabled.
    if (logger.isDebugEnabled()) writeDebugInfo(key, ObjectivityUtilities.getOidFromLong(oid).getString()); 
  }

  protected void writeDebugInfo(String key, String info)
  {
    if (logger.isDebugEnabled())
    {
      // Created on first use; a repeated key replaces the earlier value.
      if (_debugData == null) _debugData = new HashMap<String, String>();
      _debugData.put(key, info);
    }
  }

  /**
   * Logs each recorded entry under the task's class name, in no fixed order.
   */
  public void logDebugData()
  {
    if (_debugData != null)
      {
        logger.debug("ADP Task Debug Info : {}", this.getClass().getSimpleName());
        for (String key : _debugData.keySet()) logger.debug("\t{} : {}", key, _debugData.get(key));
      }
  }

  // calling task processing is responsible for supplying its own call method
  @Override
  public abstract T call()
    throws PlacementException;
  
  /**
   * Locks the object through the shared placement session and returns it from that session's
   * federation; callers here begin the transaction first.
   */
  protected Object obtainWriteLockForPlacementObject(long oid)
  {
    Session session = getPlacementSession();
    ooId pio = ObjectivityUtilities.getOidFromLong(oid);
    ObjectivityUtilities.doAtomicWriteLockForObject(session, pio);
    return session.getFD().objectFrom(pio);
  }
  
  /**
   * Returns the fetched group; an unknown name throws UNKNOWN_STORAGE_GROUP rather than returning
   * null.
   */
  protected PersistentGroup getGroupByName(String name)
    throws PlacementException
  {
    PersistentGroup rslt = null;
    ooMap groupList = getPlacement().getGroups();
    if (groupList.isMember(name))
      {
        rslt = (PersistentGroup) groupList.lookup(name);
        rslt.fetch();
      }
    else throw PlacementException.UNKNOWN_STORAGE_GROUP(name);
    return rslt;
  }

  /**
   * Same lookup over the group lists, with the same exception for an unknown name.
   */
  protected PersistentGroupList getGroupListByName(String name)
    throws PlacementException
  {
    PersistentGroupList rslt = null;
    ooMap groupList = getPlacement().getGroupLists();
    if (groupList.isMember(name))
      {
        rslt = (PersistentGroupList) groupList.lookup(name);
        rslt.fetch();
      }
    else throw PlacementException.UNKNOWN_STORAGE_GROUP(name);
    return rslt;
  }
  
  /**
   * Must run before call(): the placement accessors dereference _executor and throw
   * NullPointerException without it.
   */
  protected void setTaskEnvironment(TaskExecutor env, Session source, long threadId)
  {
    _executor = env;
    _requestingSession = source;
    _requestingThreadId = threadId;
  }
  
  /**
   * Settings stay on the executor's shared session after the task ends, so each task sets its own
   * before begin().
   */
  protected void setPlacementSessionMode(int wait, int openmode, int mrow)
  {

    Session session = getPlacementSession();
    session.setWaitOption(wait);
    session.setOpenMode(openmode);
    session.setMrowMode(mrow);
  }

  public Session getPlacementSession()
  {
    return _executor.getPlacementSession();
  }
  
  public int getDefaultLockWait()
  {
    return _executor.getSessionLockWait();
  }
  
  public Session getRequestingSession()
  {
    return _requestingSession;
  }
  
  public PersistentPlacement getPlacement()
  {
    return _executor.getPlacement();
  }
  
  public long getRequestingThreadId()
  {
    return _requestingThreadId;
  }

  public int getPriority()
  {
    return _priority;
  }

  public void setPriority(int priority)
  {
    _priority = priority;
  }

}
