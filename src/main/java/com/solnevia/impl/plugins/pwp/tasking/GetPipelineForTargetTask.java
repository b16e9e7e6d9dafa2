/*
 * Gets or creates the pipeline database record for a target within a named group, using two
 * placement transactions. The first only reads the placement's pipeline lock OID and commits. The
 * second write-locks that object before asking the group to create the record, so creations that
 * go through this lock run one at a time. An exception aborts the open transaction and propagates.
 */
package com.solnevia.impl.plugins.pwp.tasking;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pwp.PlacementException;
import com.solnevia.impl.plugins.pwp.pipelining.DatabasePipelineRecord;
import com.objy.db.app.Session;
import com.objy.db.app.ooId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task that retrieves an existing pipelining database record for the target ID specified, or creates one
 * if none exists.
 */
public class GetPipelineForTargetTask extends PWPTask<DatabasePipelineRecord>
{
	private static final Logger logger = LoggerFactory.getLogger(GetPipelineForTargetTask.class);
	
	private String _groupName;
	private long _targetId;
	
	public GetPipelineForTargetTask(String groupName, long targetId)
	{
		_groupName = groupName;
		_targetId = targetId;
	}
	
	@Override
	public DatabasePipelineRecord call() throws PlacementException
	{
		logger.debug("Processing create pipeline task for target oid {}", ObjectivityUtilities.getOidFromLong(_targetId).getString());
		
		Session session = getPlacementSession();
		ooId id = null;
		DatabasePipelineRecord result = null;
		
		try 
		{					
			setPlacementSessionMode(getDefaultLockWait(), 1, 8);					
			session.begin();
			
			id = ObjectivityUtilities.getOidFromLong(getPlacement().getPipelineLockId());

			session.commit();
			
			// The lock OID is read in its own transaction so that the write transaction below
			// begins with different mode arguments and a lock wait of -1 instead of the default.
			setPlacementSessionMode(-1, 2, 0);

			session.begin();						
			
			//Obtain a lock on the single placement lock container
			ObjectivityUtilities.doAtomicWriteLockForObject(session, id);

			// The record is created or fetched while the placement lock is held, and is returned
			// only after the commit succeeds.
			result = getGroupByName(_groupName).createPipelineDatabaseForTarget(session, _targetId);
	 		
			session.commit();		
		}		
		finally
		{
	        if (session.isOpen())
	        {
	            session.abort();
	        }
		}
		
		return result;
	}

}
