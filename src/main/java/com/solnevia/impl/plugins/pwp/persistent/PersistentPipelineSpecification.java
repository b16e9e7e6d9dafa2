/*
 * Holds the pipelining settings of a group: how many pipelines each storage location gets, the low
 * and high flush counts, the maximum time in pipeline and an enabled flag. fromConfig builds an
 * unpersisted instance from configuration strings, filling in defaults and rejecting bad formats
 * or ranges. The comparison methods then decide whether a new instance changes anything and
 * whether it changes the pipeline count. The two static methods describe the relationships to
 * groups and to the storage object.
 */
package com.solnevia.impl.plugins.pwp.persistent;

import com.solnevia.ConfigurationException;
import com.solnevia.impl.plugins.pwp.Definitions;
import com.solnevia.impl.plugins.pwp.Utilities;
import com.objy.db.app.OneToMany;
import com.objy.db.app.OneToOne;
import com.objy.db.app.ToManyRelationship;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooObj;

public class PersistentPipelineSpecification extends ooObj
{
	/* Relinks */
	@SuppressWarnings({ "unused", "ooRelationship" })
	private ToManyRelationship				groups;
	@SuppressWarnings({ "unused", "ooRelationship" })
	private ToOneRelationship				storage;

	// number of pipelines per storage location
	private int pipelineCount;
	
	// low number of pending pipeline tasks
	private int lowFlushCount;
	
	// high number of pending pipeline tasks
	private int highFlushCount;
	
	// maximum time in ms in the pipeline
	private int maxTimeToLive;
	
	private boolean isEnabled;
	
    //
    // Relinks
    //

    public static OneToMany groups_Relationship()
    {
        return new OneToMany("groups", "com.solnevia.impl.plugins.pwp.persistent.PersistentGroup", "pipelining", (byte) 3, (byte) 3, false, false, (byte) 3);
    }

    public static OneToOne storage_Relationship()
    {
        return new OneToOne("storage","com.solnevia.impl.plugins.pwp.persistent.PersistentPipelineStorage","specification", (byte) 3, (byte) 3, false, false, (byte) 3);
    }

    public int getPipelineCount()
    {
    	fetch();
    	return pipelineCount;
    }
    
    public int getLowFlushCount()
    {
    	fetch();
    	return lowFlushCount;
    }
    
    public int getHighFlushCount()
    {
    	fetch();
    	return highFlushCount;
    }
    
    public int getMaxTimeToLive()
    {
    	fetch();
    	return maxTimeToLive;
    }
    
    public boolean isEnabled()
    {
    	fetch();
    	return isEnabled;
    }
    
    /**
     * Every field starts from its default, and only non-empty strings override it, so "" keeps the
     * default.
     */
    public static PersistentPipelineSpecification fromConfig(String groupName, String enabled, String pipelineCount, String flushCount, String timeCount)
    	throws ConfigurationException
    {
    	PersistentPipelineSpecification ppspec = new PersistentPipelineSpecification();
    	// Fields are set directly, without markModified, on the new instance that has not been
    	// persisted here.
    	ppspec.isEnabled = Definitions.DEFAULT_PIPELINE_IS_ENABLED;
    	ppspec.pipelineCount = Definitions.DEFAULT_PIPELINE_CONTS_PER_PIPE;
    	ppspec.lowFlushCount = Definitions.DEFAULT_PIPELINE_LOW_COUNT;
    	ppspec.highFlushCount = Definitions.DEFAULT_PIPELINE_HIGH_COUNT;
    	ppspec.maxTimeToLive = Definitions.DEFAULT_PIPELINE_TTL_MS;
    	// Any failure inside this block, whether a bad number or a null argument, becomes
    	// BAD_FORMAT_VALUE.
    	try
    	{
    		if (!enabled.isEmpty()) ppspec.isEnabled = Boolean.parseBoolean(enabled);
    		if (!pipelineCount.isEmpty()) ppspec.pipelineCount = Integer.parseInt(pipelineCount);
    		// The flush counts come as "low:high", for example "10:50"; unless exactly two tokens
    		// result, both flush defaults stay.
    		String[] markers = Utilities.getTrimmedTokens(flushCount.split(":"));
    		if (markers.length == 2)
    		{
    			if (!markers[0].isEmpty()) ppspec.lowFlushCount = Integer.parseInt(markers[0]);
    			if (!markers[1].isEmpty()) ppspec.highFlushCount = Integer.parseInt(markers[1]);
     		}
    		if (!timeCount.isEmpty()) ppspec.maxTimeToLive = Integer.parseInt(timeCount);
    	}
    	catch (Exception cause)
    	{
    		throw ConfigurationException.BAD_FORMAT_VALUE("Placement.Distributed.Pipelining",cause);
    	}
    	// These checks run only after all parsing, and they also cover the defaults.
    	if (ppspec.pipelineCount < 1)
    	{
    		throw ConfigurationException.OUTOFRANGE_CONFIGURATION_VALUE("Placement.Distributed.Pipelining.PipelinesPerStorageLocation","Pipeline count must be positive");
    	}
    	// Equal bounds pass, as in "10:10"; "50:10" fails because low exceeds high.
    	if (ppspec.lowFlushCount < 1 || ppspec.highFlushCount < 1 || ppspec.lowFlushCount > ppspec.highFlushCount)
    	{
    		throw ConfigurationException.OUTOFRANGE_CONFIGURATION_VALUE("Placement.Distributed.Pipelining.PipelineSizeRange","Pipeline size range must be a positive range");
    	}
    	if (ppspec.maxTimeToLive < 1)
    	{
    		throw ConfigurationException.OUTOFRANGE_CONFIGURATION_VALUE("Placement.Distributed.Pipelining.MaxTimeInPipeline","Maximum time in pipeline must be a positive time specified in milliseconds");
    	}
    	return ppspec;
    }
    
    /**
     * Only a changed pipeline count matters here, since it sets how many pipelines each manager
     * creates.
     */
    public boolean updateRequiresRestart(PersistentPipelineSpecification newSpec)
    {
    	return (this.getPipelineCount() != newSpec.getPipelineCount());
    }
    
    public boolean requiresUpdate(PersistentPipelineSpecification newSpec)
    {
    	return !this.equals(newSpec);
    }
    
    /**
     * This overloads rather than overrides Object.equals; requiresUpdate reaches it because its
     * argument is declared with this type. A null argument gives false, so requiresUpdate(null)
     * returns true.
     */
    public boolean equals(PersistentPipelineSpecification otherSpec)
    {
    	if (otherSpec == null) return false;
    	return (this.isEnabled() == otherSpec.isEnabled() &&
    			this.getPipelineCount() == otherSpec.getPipelineCount() &&
    			this.getLowFlushCount() == otherSpec.getLowFlushCount() &&
    			this.getHighFlushCount() == otherSpec.getHighFlushCount() &&
    			this.getMaxTimeToLive() == otherSpec.getMaxTimeToLive());
    }
}
