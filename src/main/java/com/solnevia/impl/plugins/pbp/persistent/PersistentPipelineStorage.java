/*
 * Persistent per-group object that links a group to its pipeline specification. Through a
 * management object placed beside it, it also reaches one pipeline manager per target database.
 * initialize names the storage and creates the management object once, then links the
 * specification. createPipeline adds a manager the first time a target database is seen. Pipeline
 * records are built from the management object's map of database number to manager id. A new
 * specification is either relinked in place or, when the pipeline count changes, applied only
 * after every pipeline is found empty and each manager's database is deleted.
 */
package com.solnevia.impl.plugins.pbp.persistent;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pbp.PlacementException;
import com.solnevia.impl.plugins.pbp.pipelining.DatabasePipelineRecord;
import com.objy.db.app.OneToOne;
import com.objy.db.app.PlacementConditions;
import com.objy.db.app.Session;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooObj;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is persistent.
 */
public class PersistentPipelineStorage extends ooObj {
	private static final Logger logger = LoggerFactory.getLogger(PersistentPipelineStorage.class);

	private static final String PIPELINE_NAME = "-PL";	
	
	private ToOneRelationship specification;
	private ToOneRelationship owner;
	
	public static OneToOne specification_Relationship() { return new OneToOne("specification", "com.solnevia.impl.plugins.pbp.persistent.PersistentPipelineSpecification", "storage", (byte) 3,(byte) 3, false, false,(byte) 3); }
	public static OneToOne owner_Relationship() { return new OneToOne("owner", "com.solnevia.impl.plugins.pbp.persistent.PersistentGroup", "storage", (byte) 3,(byte) 3, false, false,(byte) 3); }
	
	private String groupName = null;
	private PersistentPLManagement management;

	public void initialize(String groupName, PersistentPipelineSpecification specification) {
		markModified();
		
		if(this.groupName == null) {
			// A null groupName marks the first call. Later calls keep the name and management
			// object and only relink the specification. Group "G" becomes "G-PL".
			this.groupName = groupName + PIPELINE_NAME;

            management = new PersistentPLManagement();

            // placed near this storage
            PlacementConditions conditions = new PlacementConditions(null, this);
            
            management.persist(conditions);
            management.initialize();			
		}

		// The one-to-one link is cleared before the new one is formed, which lets repeat calls
		// replace an earlier specification.
		this.specification.clear();
		this.specification.form(specification);
	}
	
	public String getName() {
	    fetch();
	    return groupName;
	}
	
	public void updatePipelining(PersistentPipelineSpecification newSpecification) throws PlacementException {
	    markModified();
	    
	    // The old specification is read from the owning group, not from this object's own link.
	    PersistentPipelineSpecification oldSpecification = ((PersistentGroup) owner.get()).getPipelineSpecification();
	    if (oldSpecification.updateRequiresRestart(newSpecification)) {
	        // shutdown throws if any pipeline still holds data, leaving the old specification
	        // linked. On success the manager map is cleared, so managers are rebuilt with the new
	        // specification as createPipeline meets each database again.
	        shutdown();
	        specification.clear();
	        specification.form(newSpecification);
	    } else {
	    	updateConfiguration(newSpecification);
	    }
	}
	
    public PersistentGroup getOwner() {
        fetch();
        return (PersistentGroup) owner.get();
    }
    
	public PersistentPipelineSpecification getSpecification() {
	    fetch();
	    return (PersistentPipelineSpecification) this.specification.get();
	}
	
	/**
	 * Adds one record per target database to the caller's collection and returns that same
	 * collection, so results build up across calls.
	 */
	public Collection<DatabasePipelineRecord> getDatabasePipelineRecords(Session session, Collection<DatabasePipelineRecord> records) {
	    fetch();
	    Map<Integer, Long> idMap = management.getAllIdMap();

	    PersistentPipelineManager manager = null;
	    DatabasePipelineRecord record = null;
        long[] pipelineOids = null;
	    
	    for(Integer target : idMap.keySet()) {
	        manager = (PersistentPipelineManager) ObjectivityUtilities.getObjectFromLong(session, (long) idMap.get(target));

	        pipelineOids = manager.getAllPipelineOids();
	        record = new DatabasePipelineRecord(getName(), target, pipelineOids);
	        records.add(record);
	        logger.debug("Found {} pipelines for db {}", pipelineOids.length, target);
	    }
	    
	    return records;
	}
	
    public DatabasePipelineRecord createPipeline(Session session, long uniqueId, long length) {
        fetch();      
        // Managers are keyed by the database number taken from the target object's id, so every
        // object in one database shares one manager.
        int targetDatabase = ObjectivityUtilities.getDatabaseNumberFromLong(uniqueId);
        
        Map<Integer, Long> idMap = management.getAllIdMap();
        DatabasePipelineRecord pipelineRecord = null;
        
        // When a manager already exists for that database, nothing is created and null is
        // returned.
        if (!idMap.containsKey(targetDatabase)) {
            logger.debug("Attempting to create pipeline for target database {}", targetDatabase);
            markModified();
            
            // create the pipeline management object
            PersistentPipelineManager manager = new PersistentPipelineManager(groupName, targetDatabase);
            
            // Manager is placed near the target object
            manager.persist(new PlacementConditions(null, ObjectivityUtilities.getOidFromLong(uniqueId), length));
            
            // Now initialize it
            manager.initialize(getSpecification());
            
            // and remember where the manager is, key: db number
            management.configurePipelineForDatabase(targetDatabase, ObjectivityUtilities.getIdForObject(manager));
            
            // The record lists the new pipeline ids, one for each pipeline in the specification's
            // count.
            pipelineRecord = new DatabasePipelineRecord(getName(), targetDatabase, manager.getAllPipelineOids());
        }
        
        return pipelineRecord;
    }

    public void updateConfiguration(PersistentPipelineSpecification newSpecification) {
    	// Existing managers keep their pipelines; only the linked settings change.
    	markModified();
    	
    	specification.clear();
    	specification.form(newSpecification);
    }
    
    public void ensurePipelinesAreEmpty() throws PlacementException {
        // This method only checks: each manager's shutdown throws PlacementException at its first
        // non-empty pipeline and otherwise changes nothing.
        markModified();
        
        Map<Integer, Long> idMap = management.getAllIdMap();
        PersistentPipelineManager manager = null;
        
        for(Integer targetDatabase : idMap.keySet()) {
            manager = (PersistentPipelineManager) ObjectivityUtilities.getObjectFromLong(Session.getCurrent(), (long) idMap.get(targetDatabase));
            manager.shutdown();                
        }
    }
    
	public void shutdown() throws PlacementException {
		markModified();
		
        // The manager ids are read before the map is cleared, and the loop below uses them to find
        // each manager.
        Map<Integer, Long> idMap = management.getAllIdMap();        
        PersistentPipelineManager manager = null;
        
        // Throws before anything is cleared or deleted if any pipeline still holds data.
        ensurePipelinesAreEmpty();

        management.clearMap();

        // delete each manager's database - all pipelines were found empty above
        for(Integer targetDatabase : idMap.keySet()) {
            manager = (PersistentPipelineManager) ObjectivityUtilities.getObjectFromLong(Session.getCurrent(), (long) idMap.get(targetDatabase));

            // Deletes the whole database that holds the manager's container, including the manager
            // itself.
            manager.getContainer().getDB().delete();
        }            
	}
}
