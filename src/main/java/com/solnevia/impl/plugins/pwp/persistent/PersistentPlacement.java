package com.solnevia.impl.plugins.pwp.persistent;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pwp.pipelining.PipelineCreationLock;
import com.objy.db.app.ooObj;
import com.objy.db.util.ooMap;

/**
 * Holds the PersistentGroup definitions, a revision number and the id of the
 * lock used for pipeline creation.
 */
@SuppressWarnings("unused")
public class PersistentPlacement extends ooObj
{
	private int revisionNumber;
	private ooMap groups;
	private long pipelineLockId;
	
	/**
     * Initializes this instance and all of its internal data.
     */
	public void initialize()
	{
		groups = new ooMap();
		// Clusters the groups map near this object.
		this.cluster(groups);

		PipelineCreationLock pcl = new PipelineCreationLock();
		pcl.persist();
		// Only the lock's id is kept, and it is resolved later through getPipelineLockId.
		this.pipelineLockId = ObjectivityUtilities.getIdForObject(pcl);
	}
	
    /**
     * Add a group to this placement.
     * @param groupName the name of the group
     * @param group the group to add
     * @param pspec configuration for pipelining the group has
     */
	public void addGroup(String groupName, PersistentGroup group, PersistentPipelineSpecification pspec)
	{
		this.markModified();
		// The group is persisted before initialize, then stored under its name. The revision bump
		// lets readers detect the change.
		group.persist();
		group.initialize(pspec);
		groups.add(group,groupName);
		this.bumpRevision();
	}

	public int getRevisionNumber()
	{
		this.fetch();
		return revisionNumber;
	}
	
	/**
     * Increments the revision number by one, wrapping to zero after Integer.MAX_VALUE.
     */
	public void bumpRevision()
	{
		this.markModified();
		// This compares the old value. At Integer.MAX_VALUE the increment wraps to MIN_VALUE and
		// is then reset to 0.
		if (revisionNumber++ == Integer.MAX_VALUE)
		{
			revisionNumber = 0;
		}
	}
	
	public long getPipelineLockId()
	{
		this.fetch();
		return pipelineLockId;
	}
	  
	public ooMap getGroups()
	{
		this.fetch();
		return groups;
	}
}
