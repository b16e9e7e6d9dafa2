package com.solnevia.impl.plugins.adp;

import com.solnevia.ConfigurationException;
import com.solnevia.GraphDatabase;
import com.solnevia.StorageException;
import com.solnevia.impl.GraphProperties;
import com.solnevia.impl.plugins.PlacementBase;
import com.solnevia.impl.plugins.adp.config.ADPConfig;
import com.solnevia.impl.plugins.adp.persistent.PersistentPlacement;
import com.solnevia.impl.plugins.adp.tasking.TaskExecutor;
import com.objy.db.app.Session;
import com.objy.db.app.storage.ooContObj;
import com.objy.db.app.storage.ooDBObj;

/**
 * This class wraps the Application Defined Placement operations
 *
 */
public class DistributedPlacement extends PlacementBase<ADPWorker>
{
    /**
     * Version string returned by getVersion; it also appears in the upgrade error message.
     */
    private final static String ADP_PLACEMENT_VERSION         = "1.0";
    /**
     * The database, container and object names below are shared by configurePlacement,
     * verifyExistingPlacement and the TaskExecutor, which must all agree on them.
     */
    private final static String ADP_MAIN_DATABASE_NAME        = "IG-ADP";
    private final static String ADP_MAIN_CONTAINER_NAME       = "IG-ADP-Config";
    private final static String ADP_PLACEMENT_OBJ_NAME        = "IG-ADP-Placement";
    
    /**
     * Set by configurePlacement or verifyExistingPlacement; createWorkerForSession and shutdown
     * rely on one of them having run first.
     */
    private TaskExecutor               _executor          = null;
    private ContainerListener          _containerListener = null;

    /**
     * Construct the placement object
     */
    public DistributedPlacement()
    {
    }

    /**
     * Configure a new placement
     * 
     * @param properties the graph properties for this instance
     * @throws ConfigurationException when the placement cannot be created
     */
    protected void configurePlacement(GraphProperties properties) throws ConfigurationException
    {
        // First force creation of the Objy schemas used by this config
        new ADPSchemaDefinition().applySchema();
        
        ADPConfig config = new ADPConfig(properties);

        ooContObj  mainContainer = new ooContObj();
        
        // Runs after the schema step so the database can hold PersistentPlacement objects.
        ooDBObj tempADPDB = Session.getCurrent().getFD().newDB(ADP_MAIN_DATABASE_NAME);
        tempADPDB.addContainer(mainContainer, 0, ADP_MAIN_CONTAINER_NAME, 10, 100);

        PersistentPlacement placementObj = new PersistentPlacement();
        
        // Clustering puts the placement object into the main container; naming it lets
        // verifyExistingPlacement find it later by ADP_PLACEMENT_OBJ_NAME.
        mainContainer.cluster(placementObj);
        tempADPDB.nameObj(placementObj, ADP_PLACEMENT_OBJ_NAME);
        
        placementObj.initialize(config.getUseSmallPageMapContainers(), config.getContainerFillPercentage());

        // Store the ADP configuration in persistent storage
        config.persist(placementObj);
        // The executor starts only after the configuration is persisted, so the object it finds by
        // name is fully set up.
        _executor = new TaskExecutor(ADP_MAIN_DATABASE_NAME, ADP_PLACEMENT_OBJ_NAME, null, properties);
    }

    /**
     * Upgrade the current placement information to a new version
     * 
     * @param currentVersion the current ADP version
     * @param targetVersion the version to upgrade to
     * @param properties the graph properties for this instance
     * @throws StorageException when the placement cannot be upgraded
     */
    protected void upgradePlacementFrom(String currentVersion, String targetVersion, GraphProperties properties) throws StorageException
    {
        // There is no upgrade path: every call fails, reporting "current:target" and
        // "class:version".
        throw StorageException.PLACEMENT_UPGRADE_ERROR(currentVersion + ":" + targetVersion, this.getClass().getName() + ":" + getVersion(), null);
    }
    
    /**
     * Verify that the current placement info is compatible with the programmatic configuration settings
     * 
     * @param updateExisting flag indicating if the existing placement info should be updated to match the supplied configuration
     * @throws ConfigurationException when the placement is not configured correctly for the supplied database config
     */
    protected void verifyExistingPlacement(GraphProperties properties, boolean updateExisting) throws ConfigurationException
    {
        // When false the stored placement is left untouched and only the executor is started.
        if(updateExisting)
        {
            ADPConfig config = new ADPConfig(properties);

            // Load the existing placement info
            ooDBObj tempADPDB = Session.getCurrent().getFD().lookupDB(ADP_MAIN_DATABASE_NAME);
            // Looks up the object named in configurePlacement.
            PersistentPlacement placementObj = (PersistentPlacement) tempADPDB.lookupObj(ADP_PLACEMENT_OBJ_NAME);

            // Update the placement based on the supplied programmatic configuration
            config.update(placementObj);
        }
        
        // Now launch the task executor
        _executor = new TaskExecutor(ADP_MAIN_DATABASE_NAME, ADP_PLACEMENT_OBJ_NAME, null, properties);
    }
    
    /**
     * Factory for creating the session specific worker object
     * 
     * @param session the target session
     * @param database the target database
     * @return the constructed worker object
     */
    protected ADPWorker createWorkerForSession(Session session, GraphDatabase database) throws StorageException
    {
        // Every worker shares the single executor created during configure or verify.
        return new ADPWorker(session, _executor);
    }


    /**
     * Return the version of this placement type
     * 
     * @return the current version for this placement implementation
     */
    protected String getVersion()
    {
        return ADP_PLACEMENT_VERSION;
    }
    
    /****************************************************************************************
     * OVERRIDES FOR GraphDataPlacement
     ****************************************************************************************/
    
    /**
     * Shutdown an existing placement component that may be running on this member (like TaskExecutor)
     */
    public void shutdown()
    {
        // Requires that configurePlacement or verifyExistingPlacement has created the executor.
        _executor.shutdown();
    }
}
