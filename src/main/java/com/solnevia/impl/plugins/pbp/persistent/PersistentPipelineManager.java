/*
 * Persistent object that owns a fixed set of pipelines for one target database and keeps each one
 * only as a numeric object id. The constructor fixes the manager's name. Once the manager is
 * persisted, initialize reads the pipeline count from a specification and creates that many
 * pipelines, each stored near the manager. shutdown loads every pipeline by id in the current
 * session and throws at the first one that is not empty. getAllPipelineOids hands callers the ids.
 */
package com.solnevia.impl.plugins.pbp.persistent;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pbp.PlacementException;
import com.objy.db.app.PlacementConditions;
import com.objy.db.app.Session;
import com.objy.db.app.ooObj;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is persistent.
 */
public class PersistentPipelineManager extends ooObj {
    private static final Logger logger = LoggerFactory.getLogger(PersistentPipelineManager.class);
    
    private static final String MANAGER_PREFIX = "-Manager-";
    
    private String managerName;
    private long[] pipelineOids;
        
    public PersistentPipelineManager(String groupName, int databaseId) {
        // Names are built as group, "-Manager-", then database number, so group "G-PL" and
        // database 7 give "G-PL-Manager-7".
        this.managerName = groupName + MANAGER_PREFIX + databaseId;
    }

    public void initialize(PersistentPipelineSpecification specification) {
        markModified();
        
        int pipelineCount = specification.getPipelineCount();
        this.pipelineOids = new long[pipelineCount];
        
        for(int i = 0; i < pipelineCount; i++) {
            // Slot i holds the id of pipeline i, whose name ends in "-i", for example
            // "G-PL-Manager-7-0".
            pipelineOids[i] = createNewPipeline(specification, i);
        }
    }
    
    public void shutdown() throws PlacementException {
        markModified();
        
        PersistentPipeline pipeline = null;
        for(int i = 0; i < pipelineOids.length; i++) {
            pipeline = (PersistentPipeline) ObjectivityUtilities.getObjectFromLong(Session.getCurrent(), pipelineOids[i]);
            if(!pipeline.isPipelineEmpty()) {
                throw PlacementException.PIPELINE_IN_USE();
            }
        }        
    }
    
    private long createNewPipeline(PersistentPipelineSpecification pipelineSpec, int sequence) {
        fetch();
        logger.debug("Initialising pipeline for manager {}", managerName);

        String pipelineName = managerName + "-" + sequence;
        PersistentPipeline pipeline = new PersistentPipeline(pipelineName);
        
        // place the pipeline near this manager
        pipeline.persist(new PlacementConditions(null, this));
        pipeline.initialize(pipelineSpec);
        
        return ObjectivityUtilities.getIdForObject(pipeline);
    }
    
    public long[] getAllPipelineOids() {
        fetch();
        
        // Returns a copy, so callers cannot change the stored array.
        return pipelineOids.clone();        
    }
}
