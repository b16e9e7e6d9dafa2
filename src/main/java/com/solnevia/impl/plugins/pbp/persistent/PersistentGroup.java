/*
 * Links a named placement group to its pipeline specification and to the pipeline storage it owns,
 * both held as Objectivity relationships. PBPConfig calls update() for a group already in the
 * placement. The first non-null spec is persisted, both links are formed and the storage is
 * created. A later spec replaces the link only when requiresUpdate reports a difference. Emptying
 * pipelines, collecting records and creating pipelines all go through the storage, and each runs
 * only while a spec is linked and enabled.
 */
package com.solnevia.impl.plugins.pbp.persistent;

import com.solnevia.ConfigurationException;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pbp.PlacementException;
import com.solnevia.impl.plugins.pbp.pipelining.DatabasePipelineRecord;
import com.objy.db.app.ManyToOne;
import com.objy.db.app.OneToOne;
import com.objy.db.app.PlacementConditions;
import com.objy.db.app.Session;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooObj;

import java.util.Collection;

/**
 * A named placement group. A group can be pipelined or not pipelined;
 * if it is pipelined it owns a pipeline specification and pipeline storage.
 */
public class PersistentGroup extends ooObj {

	private String name;	// Group name
	private ToOneRelationship pipelining;
	private ToOneRelationship storage;

	public PersistentGroup(String groupName, PersistentPlacement parentPlacement) {
		this.name = groupName;
	}
	
	public void initialize(PersistentPipelineSpecification spec) {
		markModified();
		if (null != spec) {
			PlacementConditions cond = new PlacementConditions(null, this);
			spec.persist(cond);
			this.pipelining.form(spec);
			
			PersistentPipelineStorage store = new PersistentPipelineStorage();
			store.persist(cond);
			this.storage.form(store);
			store.initialize(getName(), spec);
		}
	}
	
	/**
	 * Caches the storage object so repeated calls skip the relationship lookup. It is transient,
	 * so it is not stored with the group.
	 */
	private transient PersistentPipelineStorage _storage;
	
	private PersistentPipelineStorage getStorage() {
		if (null == _storage) {
			fetch();
			_storage = (PersistentPipelineStorage) this.storage.get();
		}
		return _storage;
	}
	private String getName() {
		fetch();
		return this.name;
	}
	private boolean isPipeliningEnabled() {
		fetch();
		// Enabled requires both a linked spec and that spec reporting isEnabled(); a group with no
		// spec counts as not pipelined.
		return (null != this.pipelining
				&& null != this.pipelining.get()
				&& getPipelineSpecification().isEnabled());
	}
	public void ensurePipelinesAreEmpty() {
		if (isPipeliningEnabled()) {
			getStorage().ensurePipelinesAreEmpty();
		}
	}
	
	public void collectDatabasePipelineRecords(Session session, Collection<DatabasePipelineRecord> records) {
		if (isPipeliningEnabled()) {
			getStorage().getDatabasePipelineRecords(session, records);
		}
	}
	
	public PersistentPipelineSpecification getPipelineSpecification() {
		fetch();
		return (PersistentPipelineSpecification)this.pipelining.get();
	}
	
	public static ManyToOne pipelining_Relationship() {
		ManyToOne r = new ManyToOne("pipelining", "com.solnevia.impl.plugins.pbp.persistent.PersistentPipelineSpecification", "groups", (byte) 3, (byte) 3, false, false, (byte) 3);
		return r;
	}
	
	public static OneToOne storage_Relationship() {
		OneToOne r = new OneToOne("storage", "com.solnevia.impl.plugins.pbp.persistent.PersistentPipelineStorage", "owner", (byte) 3, (byte) 3, false, false, (byte) 3);
		return r;
	}

	public void update(PersistentPipelineSpecification spec) throws ConfigurationException {
		markModified();
		// A null spec leaves the group unchanged, apart from marking it modified.
		if (null != spec) {
			// The first spec for a group is linked and its pipeline storage is created.
			if (null == getPipelineSpecification()) {
				PlacementConditions cond = new PlacementConditions(null, this);
				spec.persist(cond);
				this.pipelining.form(spec);
				PersistentPipelineStorage store = new PersistentPipelineStorage();
				store.persist(cond);
				this.storage.form(store);
				store.initialize(getName(), spec);
			} else
			if (getPipelineSpecification().requiresUpdate(spec)) {
				PlacementConditions cond = new PlacementConditions(null, this);
				spec.persist(cond);
				PersistentPipelineStorage store = getStorage();
				try {
					// The storage is updated before the link is swapped. If this throws, the old
					// spec stays linked and the error is rethrown as a runtime conflict.
					store.updatePipelining(spec);
				} catch (PlacementException pe) {
					throw ConfigurationException.RUNTIME_CONFLICT(pe);
				}
				// The many-to-one link is cleared first so that it then points at the new spec
				// alone.
				this.pipelining.clear();
				this.pipelining.form(spec);
			}
		}
	}
	public DatabasePipelineRecord createPipelineDatabaseForTarget(Session session, long targetOid, long clusterNumber) {
		DatabasePipelineRecord result = null;
		if (isPipeliningEnabled()) {
			result = getStorage().createPipeline(session, targetOid, clusterNumber);
		} else {
			// Asking a group without enabled pipelining for a pipeline always fails, and the error
			// names the target's database and the group.
			throw PlacementException.PIPELINING_NOT_ENABLED(ObjectivityUtilities.getOidFromLong(targetOid).getDB(), this.name);
		}
		return result;
	}
	
	
	public static final String PIPELINE_LOCK = "PipelineLock";
}
