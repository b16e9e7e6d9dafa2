/*
 * Reads the handles of every storage container in the named group within one placement-session
 * transaction. The group is looked up and fetched by getGroupByName, and the collection it returns
 * is passed back after commit. Any failure, including an unknown group name, is logged at warn
 * level and rethrown as a placement read failure, and finally aborts a transaction left open.
 */
package com.solnevia.impl.plugins.adp.tasking;

import com.solnevia.impl.plugins.adp.ContainerHandle;
import com.solnevia.impl.plugins.adp.PlacementException;
import com.solnevia.impl.plugins.adp.persistent.PersistentGroup;
import com.objy.db.app.Session;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The GetAllGroupContainers task returns the handles of all storage containers
 * of the named group.
 */
public class GetAllGroupContainers extends ADPTask<Collection<ContainerHandle>>
{
  private static final Logger logger = LoggerFactory.getLogger(GetAllGroupContainers.class);

  private String _groupName = null;

  protected GetAllGroupContainers(String groupName)
  {
     _groupName = groupName;
  }

  @Override
  public Collection<ContainerHandle> call()
    throws PlacementException
  {
    logger.debug("Processing get all container handles for group {} on thread {}", _groupName, _requestingThreadId);
    Session session = getPlacementSession();
    Collection<ContainerHandle> rslt = null;
    try
      {
        // Open mode 1 is used here, where the clearing and allocating tasks pass 2.
        setPlacementSessionMode(getDefaultLockWait(), 1, 0);
        session.begin();
        // An unknown name throws UNKNOWN_STORAGE_GROUP, which the catch below rewraps as
        // FAILED_READING_PLACEMENT.
        PersistentGroup g = getGroupByName(_groupName);
        rslt = g.getAllStorageContainers();
        session.commit();
      }
    catch (Exception ex)
      {
        logger.warn("ADP unable to collect container list for group {} : {}", _groupName, ((ex.getMessage() != null) ? ex.getMessage() : ex.getClass().getName()));
        throw PlacementException.FAILED_READING_PLACEMENT(ex);
      }
    finally
      {
        if (session.isOpen()) session.abort();
      }
    return rslt;
  }

}
