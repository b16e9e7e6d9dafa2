package com.solnevia.impl.plugins.pwp.persistent;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pwp.PlacementException;
import com.solnevia.impl.plugins.pwp.pipelining.DatabasePipelineRecord;
import com.solnevia.impl.schema.SchemaManager;
import com.objy.db.app.OneToOne;
import com.objy.db.app.PlacementConditions;
import com.objy.db.app.Session;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooObj;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pipeline storage for one group. It links the specification and the owner group. management maps
 * each target database number to the id of its pipeline manager.
 */
public class PersistentPipelineStorage extends ooObj
{
	private final static Logger logger = LoggerFactory.getLogger(PersistentPipelineStorage.class);
	private static final String PIPELINE_NAME = "-PL";
	
	/* Relationships described here */
	@SuppressWarnings({ "unused", "ooRelationship" })
	private ToOneRelationship specification;
	@SuppressWarnings({ "unused", "ooRelationship" })
	private ToOneRelationship owner;

	/**
	 * Null until initialize runs. It guards the one-time creation of management.
	 */
	private String groupName = null;
	private PersistentPLManagement management;
	private transient long _connectorTypeId = 0L;
	
    //
    // Relinks
    //

    public static OneToOne specification_Relationship()
    {
        return new OneToOne("specification","com.solnevia.impl.plugins.pwp.persistent.PersistentPipelineSpecification","storage", (byte) 3, (byte) 3, false, false, (byte) 3);
    }
    public static OneToOne owner_Relationship()
    {
        return new OneToOne("owner", "com.solnevia.impl.plugins.pwp.persistent.PersistentGroup", "storage", (byte) 3, (byte) 3, false, false, (byte) 3);
    }
	
	/**
	 * Initializes this pipeline storage instance. The key to this storage is the provided key
	 * @param key the name for this location
	 * @param spec the specification for distributed pipelining for its owner group
	 */
	public void initialize(String key, PersistentPipelineSpecification spec)
	{
		markModified();
		if (groupName == null)
		{
			// For example, key "g1" gives "g1-PL".
			groupName = key + PIPELINE_NAME;
			management = new PersistentPLManagement();
			PlacementConditions pc = new PlacementConditions(null,this);
			management.persist(pc);
			management.initialize();
		}
		specification.form(spec);
	}
	
	public String getName()
	{
		this.fetch();
		return groupName;
	}
	
	/**
	 * Used to update an existing pipeline. If the update requires a restart, the old pipelines are
	 * shut down before the new specification is set.
	 * @param spec the new specification
	 * @throws PlacementException
	 */
	public void updatePipelining(PersistentPipelineSpecification spec) throws PlacementException
	{
		markModified();
		// A restart is needed only when the owner's current pipeline count differs. The restart
		// path removes all managers and their databases and sets the new specification. Pipelines
		// are then created again through createPipeline.
		if (((PersistentGroup) owner.get()).getPipelineSpecification().updateRequiresRestart(spec))
		{
			this.shutdown();
			specification.clear();
			specification.form(spec);
		}
		else
		{
			this.updateConfiguration(spec);
		}
	}
	
	public PersistentGroup getOwner()
	{
		this.fetch();
		return (PersistentGroup) owner.get();
	}

	public PersistentPipelineSpecification getSpecification()
	{
		fetch();
		return (PersistentPipelineSpecification) specification.get();
	}
	
	/**
	 * Used to obtain a collection of records of pipelines associated to their target databases.
	 * @param session the session context
	 * @param records the collection to add the records to
	 * @return the updated collection with pipelines added
	 */
	public Collection<DatabasePipelineRecord> getDatabasePipelineRecords(Session session, Collection<DatabasePipelineRecord> records)
	{
		// Adds one record per registered target database to the caller's collection and returns
		// that same collection.
		this.fetch();
		Map<Integer,Long> pmap = management.getAllIdMap();
		Iterator<Integer> iter = pmap.keySet().iterator();
		while (iter.hasNext())
		{
			int target = iter.next();
			long pipelineManagerOid = pmap.get(target);
			PersistentPipelineManager ppm = (PersistentPipelineManager) ObjectivityUtilities.getObjectFromLong(session, pipelineManagerOid);
			long[] pipelineOids = ppm.getAllPipelineOids();
			records.add(new DatabasePipelineRecord(target,pipelineOids));
			logger.debug("Found {} pipelines for db {}",pipelineOids.length,target);
		}
		return records;
	}

	/**
	 * Creates a pipeline for the provided target database
	 * @param session the session context
	 * @param targetId the target database
	 * @return the pipeline record for the pipelines that were created, or null if the target database had already been registered
	 */
	public DatabasePipelineRecord createPipeline(Session session, long targetId)
	{
		this.fetch();
		// Keyed by the target's database number. Returns null when that database already has a
		// manager.
		int target = ObjectivityUtilities.getDatabaseNumberFromLong(targetId);
		Map<Integer,Long> pmap = management.getAllIdMap();
		DatabasePipelineRecord dpRecord = null;
		if (!pmap.containsKey(target))
		{
			logger.debug("Attempting to create pipeline for target database {}", target);
			markModified();
			PersistentPipelineManager ppm = new PersistentPipelineManager(groupName,target);
			// Places the manager using the target's id and the connector type.
			PlacementConditions pc = new PlacementConditions(null,ObjectivityUtilities.getOidFromLong(targetId),getConnectorTypeId());
			ppm.persist(pc);
			ppm.initialize(this.getSpecification());
			// The manager is registered only after its pipelines exist.
			management.configurePipelineForDatabase(target, ObjectivityUtilities.getIdForObject(ppm));
			dpRecord = new DatabasePipelineRecord(target,ppm.getAllPipelineOids());
		}
		return dpRecord;
	}
	
	private long getConnectorTypeId()
	{
		// 0 means the type id has not been looked up yet. The field is transient, so each loaded
		// instance looks it up once.
		if (_connectorTypeId == 0L) 
		{
			_connectorTypeId = SchemaManager.getTypeIdForClassName("solnevia.impl.ObjectivityConnector");
		}
		return _connectorTypeId;
	}
	
	public void updateConfiguration(PersistentPipelineSpecification spec)
	{
		markModified();
		Map<Integer,Long> pmap = management.getAllIdMap();
		Iterator<Integer> iter = pmap.keySet().iterator();
		while (iter.hasNext())
		{
			int target = iter.next();
			long pipelineManagerOid = pmap.get(target);
			PersistentPipelineManager ppm = (PersistentPipelineManager) ObjectivityUtilities.getObjectFromLong(Session.getCurrent(), pipelineManagerOid);
			ppm.updateConfiguration(spec);
		}
		specification.clear();
		specification.form(spec);
	}
	
	/**
	 * Checks every manager first, so a non-empty pipeline throws PIPELINE_IN_USE before anything
	 * is changed. Then clears the map and deletes each manager's whole database.
	 */
	public void shutdown() throws PlacementException
	{
		markModified();
		Map<Integer,Long> pmap = management.getAllIdMap();
		for (long pipelineManagerOid : pmap.values())
		{
			((PersistentPipelineManager) ObjectivityUtilities.getObjectFromLong(Session.getCurrent(), pipelineManagerOid)).shutdown();
		}
		management.clearMap();
		Iterator<Integer> iter = pmap.keySet().iterator();
		while (iter.hasNext())
		{
			int target = iter.next();
			long pipelineManagerOid = pmap.get(target);
			PersistentPipelineManager ppm = (PersistentPipelineManager) ObjectivityUtilities.getObjectFromLong(Session.getCurrent(), pipelineManagerOid);
			ppm.getContainer().getDB().delete();
		}
	}
}
