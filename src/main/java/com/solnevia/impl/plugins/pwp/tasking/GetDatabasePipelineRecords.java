/*
 * Gathers pipeline records from every placement group in one transaction. Each group appends its
 * records into a shared list, which is returned; with no groups the list is empty.
 */
package com.solnevia.impl.plugins.pwp.tasking;

import com.solnevia.impl.plugins.pwp.persistent.PersistentGroup;
import com.solnevia.impl.plugins.pwp.pipelining.DatabasePipelineRecord;
import com.objy.db.app.Iterator;
import com.objy.db.app.Session;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A task that collects the database pipeline records of all placement groups.
 */
public class GetDatabasePipelineRecords extends PWPTask<Collection<DatabasePipelineRecord>>
{
	@Override
	public Collection<DatabasePipelineRecord> call() 
	{
		Collection<DatabasePipelineRecord> records = new ArrayList<DatabasePipelineRecord>();
		Session session = getPlacementSession();
		setPlacementSessionMode(getDefaultLockWait(), 1, 8);
		
		Iterator it = null;
		
		try
		{
			session.begin();
			it = getPlacement().getGroups().elements();
			
			while (it.hasNext())
			{
				PersistentGroup currentGroup = (PersistentGroup)it.next();
				currentGroup.collectDatabasePipelineRecords(session, records);
			}
			// Closed before commit on the normal path; the finally block closes it only if an
			// exception left it open, then aborts the unfinished transaction.
			it.close();
			
			session.commit();
		}
		finally
		{
			if (it != null && it.isOpen())
			{
				it.close();
			}
			
			if (session.isOpen()) 
			{
				session.abort();
			}
		}
		
		return records;
	}

}
