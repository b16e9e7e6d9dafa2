/*
 * Persistent holder of pipeline settings: whether pipelining is enabled, the number of pipelines
 * per storage location, a low and a high flush count, and a maximum time in pipeline in
 * milliseconds. fromConfig builds an instance from raw configuration strings. It starts from
 * defaults, overrides each non-empty value, and then validates the result. Storage and group
 * objects link to it through the declared relationships. The comparison methods decide whether a
 * new specification can replace the old one in place or whether the pipelines must be shut down
 * first.
 */
package com.solnevia.impl.plugins.pbp.persistent;

import com.solnevia.ConfigurationException;
import com.solnevia.impl.plugins.pbp.Definitions;
import com.solnevia.impl.plugins.pbp.Utilities;
import com.objy.db.app.OneToMany;
import com.objy.db.app.OneToOne;
import com.objy.db.app.ToManyRelationship;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooObj;

/**
 * This class is persistent.
 */
public class PersistentPipelineSpecification extends ooObj {
    private ToManyRelationship groups; //TODO: What do we use this for?
    private ToOneRelationship storage;
    
    private int pipelineCount;
    private int lowFlushCount;
    private int highFlushCount;    
    private int maxTimeToLive;
    private boolean isEnabled;
        
    /**
     * Each descriptor names the field on this class and the field on the related class that points
     * back; the storage class declares the matching "specification" side.
     */
    public static OneToMany groups_Relationship() { return new OneToMany("groups", "com.solnevia.impl.plugins.pbp.persistent.PersistentGroup", "pipelining", (byte) 3,(byte) 3, false, false,(byte) 3); }
    public static OneToOne storage_Relationship() { return new OneToOne("storage", "com.solnevia.impl.plugins.pbp.persistent.PersistentPipelineStorage", "specification", (byte) 3,(byte) 3, false, false,(byte) 3); }
    
    /**
     * Each getter calls fetch first so the persistent fields are loaded before they are read.
     */
    public int getPipelineCount() {
        fetch();
        return pipelineCount;
    }
    
    public int getLowFlushCount() {
        fetch();
        return lowFlushCount;
    }
    
    public int getHighFlushCount() {
        fetch();
        return highFlushCount;
    }
    
    public int getMaxTimeToLive() {
        fetch();
        return maxTimeToLive;
    }
    
    public boolean isEnabled() {
        fetch();
        return isEnabled;
    }
    
    public static PersistentPipelineSpecification fromConfig(
            String multiline,
            String pipelineEnabled, 
            String pipelineCount,
            String pipelineSizeRange,
            String pipelineMaxTimeInPipelineValue,
            String toBeIgnored1,
            String toBeIgnored2
            ) throws ConfigurationException {

        // The instance is returned transient; the caller decides whether and where to persist it.
        PersistentPipelineSpecification pipelineConfig = new PersistentPipelineSpecification();
        
        // Defaults
        pipelineConfig.isEnabled = Definitions.DEFAULT_PIPELINE_IS_ENABLED;
        pipelineConfig.pipelineCount = Definitions.DEFAULT_PIPELINE_CONTS_PER_PIPE;
        pipelineConfig.lowFlushCount = Definitions.DEFAULT_PIPELINE_LOW_COUNT;
        pipelineConfig.highFlushCount = Definitions.DEFAULT_PIPELINE_HIGH_COUNT;
        pipelineConfig.maxTimeToLive = Definitions.DEFAULT_PIPELINE_TTL_MS;
        
        // Parse options
        try {
            // A null argument throws here inside the try and is reported as a bad format value.
            // Any text other than "true", ignoring case, parses to false without an error.
            if (!pipelineEnabled.isEmpty()) {
            	pipelineConfig.isEnabled = Boolean.parseBoolean(pipelineEnabled);
            }
            
            if (!pipelineCount.isEmpty()) {
            	pipelineConfig.pipelineCount = Integer.parseInt(pipelineCount);
            }
            
            // The range is written low:high, so "10:50" gives low 10 and high 50. Unless there are
            // exactly two tokens, both defaults stay. With two tokens, an empty token keeps its
            // own default.
            String[] sizes = Utilities.getTrimmedTokens(pipelineSizeRange.split(":"));
            if (sizes.length == 2) {
                if (!sizes[0].isEmpty()) {
                    pipelineConfig.lowFlushCount = Integer.parseInt(sizes[0]);
                }
                if (!sizes[1].isEmpty()) {
                    pipelineConfig.highFlushCount = Integer.parseInt(sizes[1]);
                }                
            }
            
            if (!pipelineMaxTimeInPipelineValue.isEmpty()) {
            	pipelineConfig.maxTimeToLive = Integer.parseInt(pipelineMaxTimeInPipelineValue);
            }
        } catch (Exception e) {
            // Parsing error
            throw ConfigurationException.BAD_FORMAT_VALUE("Placement.Distributed.Pipelining", e);
        }

        // Validation
        if (pipelineConfig.pipelineCount < 1) {
            throw ConfigurationException.OUTOFRANGE_CONFIGURATION_VALUE("Placement.Distributed.Pipelining.PipelinesPerStorageLocation", "Pipeline count must be positive");
        }
        // These checks run after parsing, so the defaults must pass them too. For example, "50:10"
        // fails because low exceeds high, while "20:20" is accepted.
        if (pipelineConfig.lowFlushCount < 1 || pipelineConfig.highFlushCount < 1 || pipelineConfig.lowFlushCount > pipelineConfig.highFlushCount) {
            throw ConfigurationException.OUTOFRANGE_CONFIGURATION_VALUE("Placement.Distributed.Pipelining.PipelineSizeRange", "Pipeline size range must be a positive range");
        }
        if (pipelineConfig.maxTimeToLive < 1) {
            throw ConfigurationException.OUTOFRANGE_CONFIGURATION_VALUE("Placement.Distributed.Pipelining.MaxTimeInPipeline", "Maximum time in pipeline must be a positive time specified in milliseconds");
        }
        
        return pipelineConfig;
    }
    
    /**
     * Only a change in pipeline count forces a restart, because each manager sizes its pipeline
     * array from that count when it is initialized. The enabled flag, the flush counts and the
     * time to live can change in place.
     */
    public boolean updateRequiresRestart(PersistentPipelineSpecification otherConfig) {
        if (this.getPipelineCount() != otherConfig.getPipelineCount()) {
            return true;
        }
        return false;
    }
    
    public boolean requiresUpdate(PersistentPipelineSpecification otherConfig) {
        // This call resolves to the overload below because the argument's static type is this
        // class; a null argument therefore counts as needing an update.
        return !this.equals(otherConfig);
    }
    
    /**
     * This overloads rather than overrides equals, so it is not chosen when the argument's static
     * type is Object. It compares all five settings through the fetching getters.
     */
    public boolean equals(PersistentPipelineSpecification pipelineConfig) {
        if (pipelineConfig == null) { return false; }
        boolean result = 
                this.isEnabled() == pipelineConfig.isEnabled() && 
                this.getPipelineCount() == pipelineConfig.getPipelineCount() &&
                this.getLowFlushCount() == pipelineConfig.getLowFlushCount() &&
                this.getHighFlushCount() == pipelineConfig.getHighFlushCount() &&
                this.getMaxTimeToLive() == pipelineConfig.getMaxTimeToLive();
        return result;
    }
}
