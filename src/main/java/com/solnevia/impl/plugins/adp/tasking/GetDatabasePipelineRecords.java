/*
 * Collects the pipeline records of every group in the placement into one list during a single
 * transaction. Each group appends its own records to the shared list. There is no catch block, so
 * errors propagate, and finally aborts a transaction left open.
 */
package com.solnevia.impl.plugins.adp.tasking;

import com.solnevia.impl.plugins.adp.persistent.PersistentGroup;
import com.solnevia.impl.plugins.adp.pipelining.DatabasePipelineRecord;
import com.objy.db.app.Iterator;
import com.objy.db.app.Session;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The GetDatabasePipelineRecords task returns the pipeline records collected from all
 * groups of the persistent placement.
 */
public class GetDatabasePipelineRecords extends ADPTask<Collection<DatabasePipelineRecord>>
{

  @Override
  public Collection<DatabasePipelineRecord> call()
  {
    ArrayList<DatabasePipelineRecord> rslt = new ArrayList<DatabasePipelineRecord>();
    Session session = getPlacementSession();
    // Set outside the try and before begin, with open mode 1 and MROW 8.
    setPlacementSessionMode(getDefaultLockWait(), 1, 8);
    try
      {
        session.begin();
        Iterator gi = getPlacement().getGroups().elements();
        while (gi.hasNext()) ((PersistentGroup)gi.next()).collectDatabasePipelineRecords(rslt);
        // The iterator is closed before commit; if next or collection throws, close is skipped and
        // only the abort runs.
        gi.close();
        session.commit();
      }
    finally
    {
      if (session.isOpen()) session.abort();
    }
    // Empty when the placement has no groups.
    return rslt;
  }

}
