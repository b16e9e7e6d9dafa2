/*
 * Holds the pipeline settings shared by pipeline managers and groups: pipeline count, low and high
 * flush counts and a maximum time to live. fromConfig builds a new instance from configuration
 * strings. It starts from defaults, overrides only the values that are given, and then
 * range-checks the result. An existing specification is compared with a new one through
 * requiresUpdate and updateRequiresRestart to decide how a configuration change is applied.
 */
package com.solnevia.impl.plugins.adp.persistent;

import com.solnevia.ConfigurationException;
import com.solnevia.impl.plugins.adp.Definitions;
import com.solnevia.impl.plugins.adp.Utilities;
import com.objy.db.app.OneToMany;
import com.objy.db.app.ToManyRelationship;
import com.objy.db.app.ooObj;

/**
 * The specification for a pipeline.
 */
public class PersistentPipelineSpecification extends ooObj
{
	/**
	 * Groups that use this specification; the inverse end is each group's pipelining link.
	 */
	private ToManyRelationship groups;
    public static OneToMany groups_Relationship()
    {
        return new OneToMany("groups", "com.solnevia.impl.plugins.adp.persistent.PersistentGroup", "pipelining", (byte)3, (byte)3, false, false, (byte)3);
    }
    /**
     * Managers built from this specification, the inverse of each manager's specification link.
     */
    private ToManyRelationship pipelineManagers;
    public static OneToMany pipelineManagers_Relationship()
    {
        return new OneToMany("pipelineManagers", "com.solnevia.impl.plugins.adp.persistent.PersistentPipelineManager", "specification", (byte)3, (byte)3, false, false, (byte)3);
    }

	/**
	 * Pipelines per storage unit; fromConfig rejects values below 1.
	 */
	private int pipelineCount;
	/**
	 * fromConfig requires 1 <= lowFlushCount <= highFlushCount.
	 */
	private int lowFlushCount;
	private int highFlushCount;
	/**
	 * Milliseconds, going by the range-check message in fromConfig; must be at least 1.
	 */
	private int maxTimeToLive;
	
	public PersistentPipelineSpecification()
	{
	}
	
	/**
	 * Each getter fetches first so the persistent fields are loaded before they are read.
	 */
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
    
    public ToManyRelationship getGroups()
    {
        fetch();
        return groups;
    }
    
    /**
     * Builds a pipeline specification from a set of configuration parameters.
     * 
     * @param countParam name of the pipeline count parameter
     * @param countValue the value of the pipeline count parameter
     * @param flushValue the value of the flush parameter, in the form low:high
     * @param maxTimeToLive the value of the max time to live parameter
     * @return the built specification
     * @throws ConfigurationException if any of the parameter values are invalid
     */
    public static PersistentPipelineSpecification fromConfig(final String countParam, final String countValue, final String flushValue, final String maxTimeToLive) throws ConfigurationException
    {
        // Fields start at the defaults, so an empty string for any value keeps its default.
        PersistentPipelineSpecification newSpec = new PersistentPipelineSpecification();
        newSpec.pipelineCount = Definitions.DEFAULT_PIPELINE_CONTS_PER_PIPE;
        newSpec.lowFlushCount = Definitions.DEFAULT_PIPELINE_LOW_COUNT;
        newSpec.highFlushCount = Definitions.DEFAULT_PIPELINE_HIGH_COUNT;
        newSpec.maxTimeToLive = Definitions.DEFAULT_PIPELINE_TTL_MS;
        
        try
        {
            // A null argument throws NullPointerException inside the try and is reported as a
            // format error, like a non-numeric value.
            if (!countValue.isEmpty())
            {
                newSpec.pipelineCount = Integer.parseInt(countValue);
            }
            
            // Parsed only when exactly two tokens come back: "10:50" gives low 10 and high 50, and
            // an empty side keeps its default.
            String [] tokens = Utilities.getTrimmedTokens(flushValue.split(":"));
            if (tokens.length == 2)
            {
                if (!tokens[0].isEmpty())
                {
                    newSpec.lowFlushCount = Integer.parseInt(tokens[0]);
                }
                if (!tokens[1].isEmpty())
                {
                    newSpec.highFlushCount = Integer.parseInt(tokens[1]);
                }
            }   
            
            if (!maxTimeToLive.isEmpty())
            {
                newSpec.maxTimeToLive = Integer.parseInt(maxTimeToLive);
            }
        }
        catch(Exception e)
        {
            // Every parse failure becomes one error naming the pipelining setting, with the
            // original exception kept as the cause.
            throw ConfigurationException.BAD_FORMAT_VALUE("Placement.Distributed.Pipelining", e);
        }
        
        // The checks run after parsing, so defaults and parsed values are held to the same ranges.
        if (newSpec.pipelineCount < 1)
        {
            throw ConfigurationException.OUTOFRANGE_CONFIGURATION_VALUE("Placement.Distributed.Pipelining.PipelinesPerStorageUnit", 
                    "Pipeline count must be positive");
        }
        
        // Example: "50:10" parses but fails here because low exceeds high; "0:10" fails the lower
        // bound.
        if ((newSpec.lowFlushCount < 1) || (newSpec.highFlushCount < 1) || (newSpec.lowFlushCount > newSpec.highFlushCount))
        {
            throw ConfigurationException.OUTOFRANGE_CONFIGURATION_VALUE("Placement.Distributed.Pipelining.PipelineSizeRange", 
                    "Pipeline size range must be a positive range");
        }
        
        if (newSpec.maxTimeToLive < 1)
        {
            throw ConfigurationException.OUTOFRANGE_CONFIGURATION_VALUE("Placement.Distributed.Pipelining.MaxTimeInPipeline",
                    "Maximum time in pipeline must be a positive time specified in milliseconds");
        }
        
        return newSpec;
    }
    
    /**
     * Only a count change needs a restart: the manager sizes its pipeline set once in initialize,
     * while its updateConfiguration only passes new values to the existing pipelines.
     */
    public boolean updateRequiresRestart(final PersistentPipelineSpecification newSpec)
    {
        return getPipelineCount() != newSpec.getPipelineCount();
    }
    
    public boolean requiresUpdate(final PersistentPipelineSpecification newSpec)
    {
        // Binds to the typed equals below, not Object.equals, because newSpec's static type is
        // PersistentPipelineSpecification.
        return !equals(newSpec);
    }
    
    /**
     * Compares the four numeric settings only; the group and manager links are ignored. It
     * overloads Object.equals rather than overriding it, so calls through an Object reference
     * still compare identity.
     */
    public boolean equals(final PersistentPipelineSpecification other)
    {
        if (other == null)
            return false;
        
        return (getPipelineCount() == other.getPipelineCount() && 
                getLowFlushCount() == other.getLowFlushCount() && 
                getHighFlushCount() == other.getHighFlushCount() && 
                getMaxTimeToLive() == other.getMaxTimeToLive());
    }
}
