/*
 * Creates and tracks the pipelines of one storage unit. initialize makes a separate database,
 * named after the storage unit's database with a "-PL" suffix, and adds one container per pipeline
 * to it. It stores each pipeline's object id as a long in pipelineOids, and later calls turn those
 * ids back into objects through the current session. A container is mapped to a pipeline by its
 * number modulo the pipeline count. shutdown deletes the pipeline database only when every
 * pipeline is empty.
 */
package com.solnevia.impl.plugins.adp.persistent;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.adp.PlacementException;
import com.solnevia.impl.plugins.adp.StorageContainer;
import com.objy.db.app.ManyToOne;
import com.objy.db.app.OneToOne;
import com.objy.db.app.Session;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooObj;
import com.objy.db.app.storage.ooContObj;
import com.objy.db.app.storage.ooDBObj;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@code PersistentPipelineManager} manages a set of pipelines for a storage unit.  It
 * creates all of the necessary pipelines for a storage unit based on a specification.
 */
public class PersistentPipelineManager extends ooObj
{
    private final static Logger logger = LoggerFactory.getLogger(PersistentPipelineManager.class);
    
    private static final String DATABASE_NAME_SUFFIX = "-PL";
    private static final long PIPELINE_CONT_INITIAL_PAGES = 0;
    private static final long PIPELINE_CONT_GROWTH = 0;
    /**
     * Link to the specification the pipelines were built from; its inverse end is the
     * specification's pipelineManagers set.
     */
    private ToOneRelationship specification;
    public static ManyToOne specification_Relationship()
    {
        return new ManyToOne("specification", "com.solnevia.impl.plugins.adp.persistent.PersistentPipelineSpecification", "pipelineManagers", (byte)3, (byte)3, false, false, (byte)3);
    }
    /**
     * One-to-one link to the storage object that owns this manager, paired with that object's
     * pipelineManager end.
     */
    private ToOneRelationship owner;
    public static OneToOne owner_Relationship()
    {
        return new OneToOne("owner", "com.solnevia.impl.plugins.adp.persistent.PersistentStorage", "pipelineManager", (byte)3, (byte)3, false, false, (byte)3);
    }

    /**
     * Stays null until initialize runs; getPipelineDB finds the pipeline database by this name.
     */
    private String databaseName = null;
    private int currentPipelineCount = 0;
    /**
     * Pipeline ids in creation order, so index i holds the pipeline whose container is named
     * databaseName-i.
     */
    private long [] pipelineOids;

    /**
     * Create a new pipeline manager
     */
    public PersistentPipelineManager() 
    {
    }


    /**
     * Meant to run once on a new, already persistent manager, since it reaches the federated
     * database through its own container.
     */
    public void initialize(final PersistentPipelineSpecification specification, final ooDBObj storageUnitDb)  
    {
        markModified();
        
        ooDBObj pipelineDb = null;
        this.specification.form(specification);
        logger.debug("Initialising storage database for pipeline {}", databaseName);
        // Set before any pipeline is created because createNewPipeline finds the new database by
        // name through getPipelineDB; a storage unit database named su1 gives su1-PL.
        databaseName = storageUnitDb.getName() + DATABASE_NAME_SUFFIX;
        // The pipeline database is placed on the same host and path as the storage unit's
        // database.
        pipelineDb = getContainer().getDB().getFD().newDB(databaseName, PIPELINE_CONT_INITIAL_PAGES, PIPELINE_CONT_GROWTH, storageUnitDb.getHostName(), storageUnitDb.getPathName(), 1L);
        
        int pipelineCount = specification.getPipelineCount();
        // The array length is what later code treats as the pipeline count.
        pipelineOids = new long[pipelineCount];
        for (int i = 0; i < pipelineCount; i++)
        {
            pipelineOids[i] = createNewPipeline(pipelineDb, specification, i);
        }
    }

    public void shutdown() throws PlacementException
    {
        markModified();
     
        // Every pipeline is checked before anything is deleted, so one busy pipeline leaves the
        // whole database in place.
        for (int i = 0; i < pipelineOids.length; i++)
        {
            PersistentPipeline pipeline = (PersistentPipeline)ObjectivityUtilities.getObjectFromLong(Session.getCurrent(), pipelineOids[i]);
            if (!pipeline.isPipelineEmpty())
                throw PlacementException.PIPELINE_IN_USE(databaseName);
        }
        
        getPipelineDB().delete();
    }
    
    public void updateConfiguration(final PersistentPipelineSpecification specification)
    {
        markModified();
        
        // Existing pipelines take the new values in place; the number of pipelines is not changed
        // here.
        for (int i = 0; i < pipelineOids.length; i++)
        {
            PersistentPipeline pipeline = (PersistentPipeline)ObjectivityUtilities.getObjectFromLong(Session.getCurrent(), pipelineOids[i]);
            pipeline.updateConfiguration(specification);
        }
        
        // The old link is cleared first because a to-one relationship holds a single target.
        this.specification.clear();
        this.specification.form(specification);
    }

    private long createNewPipeline(final ooDBObj pipelineDb, final PersistentPipelineSpecification specification, final int pipelineIndex)
    {
        // Each pipeline gets its own container in the pipeline database

        logger.debug("Initialising storage database for pipeline {}", databaseName);
        // Example: pipeline 2 in database su1-PL gets the container name su1-PL-2.
        String pipeName = databaseName + "-" + pipelineIndex;

        ooContObj pipelineCont = new ooContObj();
        getPipelineDB().addContainer(pipelineCont, 0, pipeName, 0, 0);
        
        PersistentPipeline pipeline = new PersistentPipeline(pipeName);
        // Clustering makes the pipeline persistent in its new container before initialize is
        // called with the specification.
        pipelineCont.cluster(pipeline);
        pipeline.initialize(specification);
        
        return ObjectivityUtilities.getLongFromOid(pipeline.getOid());
    }
    
    /**
     * Transient handle, never stored, so each in-memory instance looks the database up once and
     * then reuses it.
     */
    private transient ooDBObj _database = null;
    
    private ooDBObj getPipelineDB()
    {
        if (_database == null)
        {
            fetch();
            if (databaseName != null)
            {
                _database = getContainer().getDB().getFD().lookupDB(databaseName);
            }
        }
        
        return _database;
    }
    
    public long[] getAllPipelineOids()
    {
        fetch();
        // A copy is returned so callers cannot change the stored id array.
        return pipelineOids.clone();
    }
    
    public long getPipelineIdForContainer(final StorageContainer container)
    {
        fetch();
        return pipelineOids[getPipelineIndexByContainerNumber((int) container.getNumber(), pipelineOids)];
    }
    
    /**
     * Example: container number 7 with 3 pipelines gives 7 % 3 = 1, so pipelineOids[1]; an empty
     * array throws ArithmeticException.
     */
    public static int getPipelineIndexByContainerNumber(final int containerNumber, final long[] pipelineOids)
    {
        return containerNumber % pipelineOids.length;
    }
}
