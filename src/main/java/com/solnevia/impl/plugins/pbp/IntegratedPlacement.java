/*
 * Sets up the PBP placement and the task executor its per-session workers share. First-time
 * configuration builds a PBPConfig from the properties, persists and initializes a new
 * PersistentPlacement, and applies the configuration to it. Reopening with updating set instead
 * finds the stored PersistentPlacement by query and updates it. Both paths build a TaskExecutor
 * from the properties; each worker receives it and shutdown stops it.
 */
package com.solnevia.impl.plugins.pbp;

import com.solnevia.ConfigurationException;
import com.solnevia.GraphDatabase;
import com.solnevia.StorageException;
import com.solnevia.impl.GraphProperties;
import com.solnevia.impl.plugins.PlacementBase;
import com.solnevia.impl.plugins.pbp.config.PBPConfig;
import com.solnevia.impl.plugins.pbp.persistent.PersistentPlacement;
import com.solnevia.impl.plugins.pbp.tasking.TaskExecutor;
import com.objy.db.app.Iterator;
import com.objy.db.app.Session;
import com.objy.db.internal.Query;

/**
 * Defines placement for the PBP configuration and behavior.
 * 
 */
public class IntegratedPlacement extends PlacementBase<PBPWorker>
{
    private static final String PBP_PLACEMENT_VERSION = "1.0";
    private TaskExecutor _executor = null;

    public IntegratedPlacement()
    {
    }

    @Override
    protected void configurePlacement(GraphProperties placementProps) throws ConfigurationException
    {
        PBPConfig config = new PBPConfig(placementProps);
        
        PersistentPlacement pp = new PersistentPlacement();
        pp.persist();
        pp.initialize();
        config.configure(pp);
        
        _executor = new TaskExecutor(placementProps);
    }

    @Override
    protected void upgradePlacementFrom(String oldPlacement, String currentClassName,
        GraphProperties configuration) throws StorageException
    {
        // The error carries both the old placement and class name and this class with its version.
        throw StorageException.PLACEMENT_UPGRADE_ERROR(oldPlacement + ":" + currentClassName, 
            this.getClass().getName() + ":" + this.getVersion(), null);        
    }

    @Override
    protected void verifyExistingPlacement(GraphProperties placementProps, boolean updating) throws ConfigurationException
    {
        // Without updating, the stored placement object is neither read nor changed.
        if(updating)
        {
            PBPConfig config = new PBPConfig(placementProps);
            
            PersistentPlacement pp = null;
            Iterator itr = null;
    
            try
            {
                itr = new Query(PersistentPlacement.class.getName()).execute();
                // Only the first query result is used.
                if(itr.hasNext())
                {
                    pp = (PersistentPlacement)itr.next();
                }
                else
                {
                    throw new ConfigurationException("Unable to locate placement management object.");
                }
            }
            finally
            {
                // Closes the iterator even when no placement object was found and the exception is
                // on its way out.
                if(itr != null && itr.isOpen())
                {
                    itr.close();
                }
            }
            
            config.update(pp);
        }

        _executor = new TaskExecutor(placementProps);
    }

    @Override
    public void shutdown()
    {
        _executor.shutdown();
    }

    @Override
    protected PBPWorker createWorkerForSession(Session session, GraphDatabase graph) throws StorageException
    {
        // Every worker created after configuration gets the same executor instance.
        return new PBPWorker(session, _executor, graph);
    }

    @Override
    protected String getVersion()
    {
        return PBP_PLACEMENT_VERSION;
    }
}
