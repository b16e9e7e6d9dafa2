/*
 * Persistent root for placement. It holds a map of groups by name, a revision number, and the id
 * of a pipeline creation lock. initialize creates the map and the lock. addGroup persists and
 * initializes a group, adds it under its name and bumps the revision.
 */
package com.solnevia.impl.plugins.pbp.persistent;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineCreationLock;
import com.objy.db.app.ooObj;
import com.objy.db.util.ooMap;

/**
 * This class is persistent.
 */
public class PersistentPlacement extends ooObj {
	private ooMap groups;
	private int revisionNumber;
	private long pipelineLockId;
	
	public void initialize() {
		this.groups = new ooMap();
		cluster(this.groups);
		
		PipelineCreationLock pcl = new PipelineCreationLock();
		pcl.persist();
		
		pipelineLockId = ObjectivityUtilities.getIdForObject(pcl);
	}
	
	public void addGroup(String groupName, PersistentGroup placement, PersistentPipelineSpecification pipeline) {
		markModified();

		placement.persist();
		
		// set up properties and pipelining
		placement.initialize(pipeline);
		
		groups.add(placement, groupName);
		bumpRevision();
	}
	
	public int getRevisionNumber() {
		fetch();
		return revisionNumber;
	}
	
	public void bumpRevision() {
		markModified();
		// The comparison uses the value from before the increment. Only MAX_VALUE, which overflows
		// to MIN_VALUE, is reset to 0; any other value, such as 5, simply becomes 6.
		if(this.revisionNumber++ == Integer.MAX_VALUE) {
			// wrap around to zero after overflow
			this.revisionNumber = 0;
		}
	}
	
	public long getPipelineLockId() {
		fetch();
		return pipelineLockId;
	}
	
	public ooMap getGroups() {
		fetch();
		return groups;
	}
}
