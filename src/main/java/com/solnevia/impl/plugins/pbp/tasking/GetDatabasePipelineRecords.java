/*
 * Collects DatabasePipelineRecord entries from every group of the placement in one transaction and
 * returns them. Each group appends its records to the same shared list. Exceptions propagate after
 * the finally block has closed the iterator and aborted the transaction.
 */
package com.solnevia.impl.plugins.pbp.tasking;

import com.solnevia.impl.plugins.pbp.persistent.PersistentGroup;
import com.solnevia.impl.plugins.pbp.pipelining.DatabasePipelineRecord;
import com.objy.db.app.Iterator;
import com.objy.db.app.Session;

import java.util.ArrayList;
import java.util.Collection;

public class GetDatabasePipelineRecords extends PBPTask<Collection<DatabasePipelineRecord>>
{   
    @Override
    public Collection<DatabasePipelineRecord> call()
    {
        Collection<DatabasePipelineRecord> addedRecords = new ArrayList<DatabasePipelineRecord>();

        Session newSession = getPlacementSession();
        setPlacementSessionMode(getDefaultLockWait(), 1, 8);

        Iterator grpIter = null;
        try
        {
            newSession.begin();

            // process each pipeline group
            grpIter = getPlacement().getGroups().elements();
            while (grpIter.hasNext())
            {
                PersistentGroup group = (PersistentGroup) grpIter.next();

                // collect this group's pipeline records into our list
                group.collectDatabasePipelineRecords(newSession, addedRecords);
            }
            // The iterator is closed inside the transaction, before commit. The isOpen check in
            // finally keeps it from being closed a second time.
            grpIter.close();

            newSession.commit();
        }
        finally
        {
            // ensure we close off iterator if it is active and not closed
            if ((grpIter) != null && (grpIter.isOpen()))
            {
                grpIter.close();
            }

            // The session is open here only if something threw before commit, and abort rolls back
            // the read.
            if (newSession.isOpen())
            {
                newSession.abort();
            }
        }
        
        // The list is empty when the placement has no groups.
        return addedRecords;
    }

}
