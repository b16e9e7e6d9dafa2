package com.solnevia.impl.plugins.pbp.tasking;

import com.solnevia.impl.DataGroups;
import com.solnevia.impl.ObjectivityTools;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.TargetlessTaskVertexRoot;
import com.solnevia.impl.plugins.pbp.PlacementException;
import com.solnevia.impl.plugins.pbp.persistent.PersistentGroup;
import com.solnevia.impl.plugins.pbp.pipelining.DatabasePipelineRecord;
import com.objy.db.app.Connection;
import com.objy.db.app.Session;
import com.objy.db.app.ooId;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task used to refresh the pipeline database objects for the storage units on
 * a specific group.
 *
 */
public class RefreshPipeliningForTargetGroup extends PBPTask<Void>
{
	/**
	 * Shadows the inherited logger so this task logs under its own class name.
	 */
	private static final Logger logger = LoggerFactory.getLogger(RefreshPipeliningForTargetGroup.class);
	private String _groupName;

	public RefreshPipeliningForTargetGroup(String groupName)
	{
		_groupName = groupName;
	}

	@Override
	public Void call() throws PlacementException
	{
		final Session placementSession = getPlacementSession();

		try
		{
			/*
			 * Obtain the lock identifier from the root object of the placement map. Then
			 * obtain a write lock on the lock object.
			 */
			ooId pipelineLockOid = getPipelineInitializationLockId(placementSession);

			// Wait without limit for the lock.
			setPlacementSessionMode(-1, 2, 0);
			placementSession.begin();
			// Holding this lock for the whole transaction keeps pipeline creation for the group to
			// one task at a time.
			ObjectivityUtilities.doAtomicWriteLockForObject(placementSession, pipelineLockOid);

			// Get the number of locations. This value will determine the number of pipelines
			// that each storage unit must have.
			final int numberOfLocations = ObjectivityTools.getNumberOfLocations(Connection.current().getBootFilePath());

			logger.debug("Processing refresh pipeline task for target group {}", _groupName);

			// Get the target group for this task
			PersistentGroup targetGroup = (PersistentGroup) getPlacement().getGroups().lookup(_groupName);
			targetGroup.ensurePipelinesAreEmpty();

			// Collect all of the existing pipeline records for this target group.
			Collection<DatabasePipelineRecord> records = new ArrayList<DatabasePipelineRecord>();
			targetGroup.collectDatabasePipelineRecords(getPlacementSession(), records);

			// Create the pipeline databases that are missing for the number of locations.
			for (int i=0; i < numberOfLocations-records.size(); i++)
			{
				// Define a placeholder for the target
				long targetOid = -1;

				// Create the target
				if(_groupName.equals(DataGroups.VERTEX))
				{
					TargetlessTaskVertexRoot targetlessTarget = new TargetlessTaskVertexRoot();
					targetlessTarget.persist();

					targetOid = ObjectivityUtilities.getLongFromOid(targetlessTarget.getOid());
					targetGroup.createPipelineDatabaseForTarget(placementSession, targetOid, 15008L);
					// Writes each new pipeline before the next iteration, while the transaction
					// and the lock stay held.
					placementSession.checkpoint();
				}
				else {
					// Only the vertex group is handled. Any other group fails on its first missing
					// pipeline.
					throw PlacementException.PIPELINE_GROUP_NOT_ENABLED(_groupName);
				}
			}

			placementSession.commit();
		}
		catch(Exception e)
		{
			// Errors are logged and rethrown, so the caller can tell success from failure.
			logger.error("Error thrown while refresh the pipeline storage for each group : {}", e.toString());
			throw e;
		}
		finally
		{
			if(placementSession.isOpen())
			{
				placementSession.abort();
			}
		}

		return null;
	}
}
