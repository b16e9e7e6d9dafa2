/*
 * Persistent named group that links through two relationships to its pipeline specification and to
 * the PersistentPipelineStorage holding its pipelines. On first setup, initialize or update
 * persists the specification and a new storage with this group's placement conditions, forms both
 * links and initializes the storage with the group name. Later, update replaces the specification
 * only when requiresUpdate reports a change and the storage has accepted the new one. Pipeline
 * work is gated by isPipeliningEnabled: collecting records does nothing, and creating a pipeline
 * database throws, when the specification link is empty or disabled.
 */
package com.solnevia.impl.plugins.pwp.persistent;

import com.solnevia.ConfigurationException;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pwp.PlacementException;
import com.solnevia.impl.plugins.pwp.pipelining.DatabasePipelineRecord;
import com.objy.db.app.ManyToOne;
import com.objy.db.app.OneToOne;
import com.objy.db.app.PlacementConditions;
import com.objy.db.app.Session;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooObj;

import java.util.Collection;

public class PersistentGroup extends ooObj
{
	/**
	 * Many groups can share one specification; on the specification's side the inverse
	 * relationship is named "groups".
	 */
	public static ManyToOne pipelining_Relationship() { return  new ManyToOne("pipelining", "com.solnevia.impl.plugins.pwp.persistent.PersistentPipelineSpecification", "groups", (byte)3, (byte)3, false, false, (byte)3); }

	/**
	 * Each group has exactly one storage, whose inverse relationship is named "owner".
	 */
	public static OneToOne storage_Relationship() { return new OneToOne("storage", "com.solnevia.impl.plugins.pwp.persistent.PersistentPipelineStorage", "owner", (byte)3, (byte)3, false, false, (byte)3); }

	private String name;
	
	private ToOneRelationship pipelining;
	private ToOneRelationship storage;
	
	public static final String PIPELINE_LOCK = "PipelineLock";
	
	/**
	 * Not persisted; filled on the first getStorage call and reused for the life of this in-memory
	 * object.
	 */
	private transient PersistentPipelineStorage _storage;
	
	/**
	 * The placement argument is not kept; only the name is stored.
	 */
	public PersistentGroup(String groupName, PersistentPlacement placement)
	{
		name = groupName;
	}
	
	public void initialize(PersistentPipelineSpecification pipeline)
	{
		markModified();
		if ( pipeline != null ) {
	    	// The specification and the storage are both persisted with the same placement
	    	// conditions built from this group.
	    	PlacementConditions pc = new PlacementConditions(null, this);
			pipeline.persist(pc);
			pipelining.form(pipeline);
			PersistentPipelineStorage storage = new PersistentPipelineStorage();
			storage.persist(pc);
			this.storage.form(storage);
			// The storage is initialized only after its link is formed, and it receives the
			// persisted group name.
			storage.initialize(this.getName(), pipeline);
		}
	}

	private PersistentPipelineStorage getStorage()
	{
		if ( _storage == null ) {
			fetch();
			_storage = (PersistentPipelineStorage)storage.get();
		}
		return _storage;
	}
	
	private String getName()
	{
		fetch();
		return name;
	}
	
	private boolean isPipeliningEnabled()
	{
		fetch();
		// Short-circuits, so a group with no specification link reports disabled instead of
		// calling isEnabled on null.
		return (pipelining != null && pipelining.get() != null) && getPipelineSpecification().isEnabled();
	}
	
	public void collectDatabasePipelineRecords(Session session, Collection<DatabasePipelineRecord> coll)
	{
		if ( isPipeliningEnabled() ) {
			getStorage().getDatabasePipelineRecords(session, coll);
		}
	}
	
	public PersistentPipelineSpecification getPipelineSpecification()
	{
		fetch();
		return (PersistentPipelineSpecification)pipelining.get();
	}
	
	public void update(PersistentPipelineSpecification pipeline) throws ConfigurationException
	{
		markModified();
		if ( pipeline != null ) {
			if ( getPipelineSpecification() == null ) {
				pipeline.persist(new PlacementConditions(null, this));
				pipelining.form(pipeline);
				PersistentPipelineStorage storage = new PersistentPipelineStorage();
				storage.persist(new PlacementConditions(null, this));
				this.storage.form(storage);
				storage.initialize(this.getName(), pipeline);
			} else if ( getPipelineSpecification().requiresUpdate(pipeline) ) {
				pipeline.persist(new PlacementConditions(null, this));
				PersistentPipelineStorage storage = this.getStorage();
				try {
					storage.updatePipelining(pipeline);
				} catch (PlacementException ex) {
					throw ConfigurationException.RUNTIME_CONFLICT(ex);
				}
				// The to-one link is cleared before the new specification is formed, so the old
				// one is replaced rather than added to.
				pipelining.clear();
				pipelining.form(pipeline);
			}
		}
	}
	
    public DatabasePipelineRecord createPipelineDatabaseForTarget(Session session, long targetOid)
    {
    	if ( isPipeliningEnabled() ) {
    		return getStorage().createPipeline(session, targetOid);
    	} else {
    		// The error names the database taken from the target's object id.
    		throw PlacementException.PIPELINING_NOT_ENABLED(ObjectivityUtilities.getOidFromLong(targetOid).getDB());
    	}
    }
	
}
