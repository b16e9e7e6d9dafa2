/*
 * Chooses, loads and records the placement implementation for a graph, and keeps one worker per
 * session for each loaded placement. loadPlacementManager works inside a temporary session. If a
 * class is already stored in the persistent configuration, it either upgrades or verifies it when
 * Placement.Upgrade is true, or otherwise loads the stored class. With nothing stored, it loads
 * the default class, writes its class name and version, and calls configurePlacement. Subclasses
 * supply the version, the configure, upgrade and verify steps, and worker creation.
 */
package com.solnevia.impl.plugins;

import com.solnevia.ConfigurationException;
import com.solnevia.GraphDatabase;
import com.solnevia.StorageException;
import com.solnevia.impl.GraphProperties;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.PersistentConfiguration;
import com.objy.db.app.Connection;
import com.objy.db.app.Session;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PlacementBase<T extends PlacementWorker> implements PlacementManager
{
    private final static Logger logger = LoggerFactory.getLogger( PlacementBase.class );

    /**
     * Keys in the persistent configuration: the stored class name, its version, and the graph
     * property that enables upgrades.
     */
    private static final String PLACEMENT_CLASS_CONFIG_NAME = "Placement.ImplClass";
    private static final String PLACEMENT_CLASS_VERSION_NAME = "Placement.Version";
    private static final String PLACEMENT_CLASS_CONFIG_UPGRADE = "Placement.Upgrade";
    /**
     * Used when a class name is stored without a version.
     */
    private static final String PLACEMENT_DEFAULT_VERSION = "1.0";

    /**
     * Loads the PlacementManager instance for this graph, configuring it as necessary.
     */
    public static PlacementManager loadPlacementManager( String implClassName, Connection connection, GraphProperties properties ) throws ConfigurationException, StorageException
    {
        // A separate small session is used just for setup; it is terminated in the finally block
        // whatever the outcome.
        Session tempSession = new Session( ObjectivityUtilities.SMALL_SESSION_MIN_PAGES, ObjectivityUtilities.SMALL_SESSION_MAX_PAGES, "PlacementSetup" );
        tempSession.setIteratorSkipInternal( false );
        tempSession.setAllowUnregisterableTypes( true );
        tempSession.setWaitOption( ObjectivityUtilities.INIT_SESSION_WAIT );

        PlacementBase newPlacement = null;
        try
        {
            tempSession.setOpenMode( 2 );
            // Every branch below runs in this one transaction, so the configuration writes and
            // placement setup are committed together or not at all.
            tempSession.begin();

            PersistentConfiguration pc = new PersistentConfiguration( tempSession );

            // The upgrade flag comes from the graph properties and defaults to false.
            boolean upgradePlacement = properties.getBooleanProperty( PLACEMENT_CLASS_CONFIG_UPGRADE, "false" );

            // upgrade the placement manager if configured and required
            // otherwise, load the existing manager (warning if it differs from the default)
            // with no existing manager, load and configure the default one

            String placementImplClassName = "com.solnevia.impl.plugins.pbp.IntegratedPlacement";

            if ( pc.hasConfigurationItem( PLACEMENT_CLASS_CONFIG_NAME ) )
            {
                // found existing
                String existingImplClassName = pc.getConfigurationStringValue( PLACEMENT_CLASS_CONFIG_NAME );
                String existingVersion = pc.getConfigurationStringValue( PLACEMENT_CLASS_VERSION_NAME );
                if ( existingVersion == null )
                    existingVersion = PLACEMENT_DEFAULT_VERSION;

                // placementImplClassName is assigned a literal above, so this test depends only on
                // the upgrade flag.
                if ( (placementImplClassName != null) && (upgradePlacement) )
                {
                    // check for upgrade
                    logger.debug( "Loading placement manager implementation for potential upgrade : {}", placementImplClassName );

                    newPlacement = ComponentLoader.loadComponent( PlacementBase.class, placementImplClassName, connection, properties );

                    String newVersion = newPlacement.getVersion();
                    // An upgrade is triggered when either the class or the version differs. For
                    // example, a stored version of "1.0" against a getVersion of "2.0" calls
                    // upgradePlacementFrom with the stored class and "1.0".
                    if ( !(placementImplClassName.equals( existingImplClassName )) || !(newVersion.equals( existingVersion )) )
                    {
                        // upgrade has precedence over warning defaulting back to existing
                        logger.info( "Upgrading placement from {} to {}", existingImplClassName + ":" + existingVersion, placementImplClassName + ":" + newVersion );
                        newPlacement.upgradePlacementFrom( existingImplClassName, existingVersion, properties );
                    }
                    else
                    {
                        // same class and version, verify the existing placement
                        logger.debug( "Loading existing placement manager and updating config : {}", existingImplClassName );
                        newPlacement.verifyExistingPlacement( properties, upgradePlacement );
                    }
                }
                else
                {
                    // This only warns; the stored class is loaded either way.
                    if ( (placementImplClassName != null) && (!existingImplClassName.equals( placementImplClassName )) )
                    {
                        // default requested but existing is not
                        logger.warn( "Configured placement manager NOT loaded, loading existing instead ({})." + "If upgrade to new placement is required, set {} to true in configuration", existingImplClassName, PLACEMENT_CLASS_CONFIG_UPGRADE );
                    }
                    logger.debug( "Loading existing placement manager : {}", existingImplClassName );
                    newPlacement = ComponentLoader.loadComponent( PlacementBase.class, existingImplClassName, connection, properties );
                    // The upgrade flag is passed on as allowReadWrite.
                    newPlacement.verifyExistingPlacement( properties, upgradePlacement );
                }
            }
            else
            {
                logger.debug( "No existing placement manager found, configuring new ({}).", placementImplClassName );

                newPlacement = ComponentLoader.loadComponent( PlacementBase.class, placementImplClassName, connection, properties );

                // The class name and version are written before configurePlacement, but the commit
                // below makes them durable only if configuration succeeds.
                pc.setConfigurationStringValue( PLACEMENT_CLASS_CONFIG_NAME, placementImplClassName );
                pc.setConfigurationStringValue( PLACEMENT_CLASS_VERSION_NAME, newPlacement.getVersion() );

                // configure the new placement manager
                newPlacement.configurePlacement( properties );
            }
            tempSession.commit();

        }
        catch ( ConfigurationException ce )
        {
            // A ConfigurationException passes through unchanged; every other exception is wrapped
            // as a placement creation error.
            throw ce;
        }
        catch ( Exception e )
        {
            throw StorageException.ERROR_CREATING_PLACEMENT( e );
        }
        finally
        {
            // The abort only happens while the transaction is still open, that is, after a failure
            // before or during commit.
            if ( tempSession.isOpen() )
                tempSession.abort();
            tempSession.terminate();
        }
        return newPlacement;
    }

    /**
     * One worker per Session; every access in this class synchronizes on the map itself.
     */
    protected HashMap<Session, T> _workerMap = new HashMap<Session, T>();

    /**
     * Nothing is set up here when ComponentLoader calls configure; placement setup happens in
     * configurePlacement, verifyExistingPlacement or upgradePlacementFrom.
     */
    @Override
    public void configure( Connection connection, GraphProperties properties ) throws ConfigurationException, StorageException
    {
        // do nothing
    }

    @Override
    public PlacementWorker getSessionWorker( Session session, GraphDatabase database ) throws StorageException
    {
        PlacementWorker result = null;
        // A null session returns null and creates no worker.
        if ( session != null )
        {
            // Lookup and creation happen under one lock, so concurrent calls for the same session
            // share a single worker; createWorkerForSession runs while the lock is held.
            synchronized ( this._workerMap )
            {
                result = this._workerMap.get( session );
                if ( result == null )
                {
                    result = createWorkerForSession( session, database );
                    ((HashMap) this._workerMap).put( session, result );
                }
            }
        }
        return result;
    }

    // internal

    protected abstract String getVersion();

    /**
     * Called only when no placement class was stored, after its class and version have been
     * recorded.
     */
    protected abstract void configurePlacement( GraphProperties properties ) throws ConfigurationException;

    /**
     * Receives the stored class name and version, with the version defaulted to "1.0" when
     * missing.
     */
    protected abstract void upgradePlacementFrom( String previousImplClass, String previousVersion, GraphProperties properties ) throws StorageException;

    /**
     * Called when the stored placement is kept or matches the default; allowReadWrite is the
     * upgrade flag.
     */
    protected abstract void verifyExistingPlacement( GraphProperties properties, boolean allowReadWrite ) throws ConfigurationException;

    /**
     * Called by getSessionWorker only when the map has no worker for the session.
     */
    protected abstract T createWorkerForSession( Session session, GraphDatabase database ) throws StorageException;
}
