/*
 * Runs one transaction on the placement session that finds the named group list and clears all of
 * its storage, then commits. Any exception, including the unknown-name PlacementException from
 * getGroupListByName, is logged at debug level and rethrown as a placement update failure. The
 * finally block aborts only if commit was never reached.
 */
package com.solnevia.impl.plugins.adp.tasking;

import com.solnevia.impl.plugins.adp.PlacementException;
import com.solnevia.impl.plugins.adp.persistent.PersistentGroupList;
import com.objy.db.app.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ClearAllGroupData task clears all storage of the named group list.
 * 
 * @see PersistentGroupList#clearAllStorage()
 */
public class ClearAllGroupData extends ADPTask<Void>
{
  private static final Logger logger = LoggerFactory.getLogger(ClearAllGroupData.class);

  private String _groupName = null;

  protected ClearAllGroupData(String groupName)
  {
     _groupName = groupName;
  }

  @Override
  public Void call()
    throws PlacementException
  {
    logger.debug("Processing ClearAllGroupData for group {} on thread {}", _groupName, _requestingThreadId);
    Session session = getPlacementSession();
    try
      {
        // Options are set before begin: wait 0, open mode 2, MROW 0, passed in the order (wait,
        // openmode, mrow).
        setPlacementSessionMode(0, 2, 0);
        session.begin();
        PersistentGroupList gl = getGroupListByName(_groupName);
        gl.clearAllStorage();
        session.commit(); 
      }
    catch (Exception ex)
      {
        logger.debug("ADP unable to clear storage for group {} : {}", _groupName, ((ex.getMessage() != null) ? ex.getMessage() : ex.getClass().getName()));
        // Every exception is wrapped here, so an unknown group name also reaches the caller as
        // FAILED_UPDATING_PLACEMENT.
        throw PlacementException.FAILED_UPDATING_PLACEMENT(ex);
      }
    finally
      {
        if (session.isOpen()) session.abort();
      }
    return null;
  }

}
