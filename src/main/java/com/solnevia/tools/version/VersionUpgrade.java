package com.solnevia.tools.version;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.solnevia.ConfigurationException;
import com.solnevia.StorageException;
import com.solnevia.VersionException;
import com.solnevia.impl.ArrayBasedEdgeChunk;
import com.solnevia.impl.ConnectionManager;
import com.solnevia.impl.FlexibleEdgeChunk;
import com.solnevia.impl.GraphProperties;
import com.solnevia.impl.IGConfiguration;
import com.solnevia.impl.MultiVArrayChunk;
import com.solnevia.impl.ObjectivityConnector;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.Version;
import com.solnevia.impl.VersionManager;
import com.solnevia.impl.plugins.pbp.PBPSchemaDefinition;
import com.solnevia.impl.plugins.pbp.PlacementException;
import com.solnevia.impl.plugins.pbp.config.PBPConfig;
import com.solnevia.impl.plugins.pbp.persistent.PersistentPlacement;
import com.solnevia.impl.plugins.pwp.IntegratedPlacement;
import com.solnevia.impl.plugins.pwp.persistent.PersistentPipelineManager;
import com.solnevia.impl.plugins.pwp.pipelining.PipelineTask;
import com.solnevia.impl.schema.CoreSchemaDefinition;
import com.solnevia.impl.schema.SchemaClass;
import com.solnevia.tools.impl.CommonToolMethods;
import com.solnevia.tools.impl.GraphToolException;
import com.objy.as.app.Class_Object;
import com.objy.as.app.d_Class;
import com.objy.as.app.d_Module;
import com.objy.db.DatabaseClosedException;
import com.objy.db.app.Connection;
import com.objy.db.app.Session;
import com.objy.db.app.storage.ooContObj;
import com.objy.db.app.storage.ooDBObj;
import com.objy.db.internal.Query;
import com.objy.pm.Access;
import com.objy.pm.ooId;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionUpgrade
{
    private static final String TOOLNAME = "igupgrade";
    private static final String TOOLDESCRIPTION = "Version Upgrade Utility";
    private static final String BOOT_FILE_EXT = ".boot";
    private static final int DEFAULT_SESSION_MIN_PAGES = 200;
    private static final int DEFAULT_SESSION_MAX_PAGES = 1100;
    private static final Logger logger = LoggerFactory.getLogger(
        VersionUpgrade.class.getName());

    protected static class VersionUpgradeParams
    {
        @Parameter(names = "-properties", 
                   description = "(Optional) Path to the SolneVia properties file.")
        public String graphPropFile = null;

        @Parameter(names = "-bootFile", 
                   description = "Path to the boot file for this SolneVia database.")
        public String bootFilePath = null;

        @Parameter(names={ "-help", "--help" }, 
                   description = "Display help.")
        private boolean help = false;
    }

    private static VersionUpgradeParams _appParams = new VersionUpgradeParams();
    private static JCommander _parsedCommand = new JCommander(_appParams);

    
    /**
     * Main entry point to the tool.
     * 
     * @param args command line arguments
     */
    public static void main(String[] args)
    {
        try {
            //Print Header
            CommonToolMethods.printHeader(TOOLNAME, TOOLDESCRIPTION);
            
            processArguments(args);
            run();
            
        } catch (GraphToolException ge) {
            
            System.err.println("\nError:\n\t" + ge.getMessage());
            ge.printStackTrace();
            System.exit(1);
        }
        catch (Exception e) {
            
            System.err.println("Exception occured: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }
    

    /**
     * This method is used to as simple entry to call the
     * tool after processing arguments.
     */
    public static void run() throws GraphToolException
    {
        Session session = null;
        Connection connection = null;

        String bootFilePath = _appParams.bootFilePath;
        CommonToolMethods.checkFile("-bootfile", bootFilePath);
        
        String propFile = _appParams.graphPropFile;

        try {
            // Connect to the SolneVia database.
            File bootFileObj = new File(bootFilePath);

            String bootFileName = bootFileObj.getName();

            // The database name is the boot file name up to the first ".boot", so "test.boot"
            // gives "test". A name without ".boot" makes substring throw, which run wraps as a
            // GraphToolException.
            String dbName = bootFileName.substring(0, bootFileName.indexOf(
                        BOOT_FILE_EXT));

            GraphProperties props = GraphProperties.loadFromFile(dbName, propFile, null);

            logger.debug("Opening Objectivity/DB connection for bootfile : {}",
                    bootFilePath);

            connection = Access.openIgConnection(bootFilePath, 2,
                    500);

            connection.setAMSUsage(0);
            connection.setThreadPolicy(0);

            session = new Session(DEFAULT_SESSION_MIN_PAGES,
                    DEFAULT_SESSION_MAX_PAGES,
                    "VersionUpgrade");
            session.setAllowUnregisterableTypes(true);
            session.setIteratorSkipInternal(false);
            session.setMrowMode(0);
            session.setOpenMode(2);
            // The version checks, the schema upgrade and the placement upgrade below all run in
            // this first transaction.
            session.begin();

            // Retrieve the placement properties.
            GraphProperties placementProps = props.getScopedProperties("Placement");

            // Create connection mapping table to enable upgrades from earlier
            // releases.
            createConfigurationMapping(connection);

            // Retrieve the version of IG and the version of the database.
            Version igVersion = VersionManager.getCurrent();
            Version dbVersion = getDatabaseVersion(props);

            // Determine if the database needs to be updated to make it compatible with this version of IG.
            if (needsUpdate(dbVersion, igVersion)) {
                // Lock the graph databases.
                String igVersionString = igVersion.getVersionString(); 
                logger.info("Attempting to upgrade this database to {}.", igVersionString);
                // All databases are locked before the schema is changed.
                CommonToolMethods.lockAllDatabases();
                
                // Read while the schema is still the old one, into the graph properties the new
                // placement is configured from.
                logger.info("Reading current placement properties.");
                getPlacementProperties(props);

                logger.info("Upgrading schema and schema version.");
                doSchemaUpgrade(connection, bootFilePath);
                VersionManager.setSchemaVersion(igVersionString);

                logger.info("Upgrading default IG placement model.");
                doPlacementUpgrade(bootFilePath, placementProps);                        
                
                // Each custom upgrade begins and commits its own transactions on this session, so
                // the schema and placement changes are committed here first.
                session.commit();
                
                logger.info("Performing custom upgrades.");

                // A 3.0 database gets both custom upgrades, 3.1 first and then 3.2. A 3.1 database
                // gets only the 3.2 one, and 3.2 or later gets neither.
                if (dbVersion.isEqual(Version.parseVersionString("3.0.0"))) {
                    doCustom3dot1Upgrade(session);
                }
                if (!dbVersion.isGreaterThan(Version.parseVersionString("3.1.0"))) {
                    doCustom3dot2Upgrade(dbVersion, session, connection, props);
                }

                // The database version is reset only after every earlier step has committed, so a
                // failure before this point leaves the old version recorded.
                session.begin();
                
                // Reset the version of the database.
                logger.info("Resetting database version to {}.", igVersionString);
                VersionManager.setDatabaseVersion(igVersionString);
                
                // Make sure our reset worked.
                Version updatedVersion = VersionManager.getDatabaseVersion();
                if (!igVersion.isMajorMinorVersionEqual(updatedVersion))
                {
                    // Thrown before the commit below, so the finally block aborts the version
                    // change. Work committed in earlier steps is not undone.
                    throw new Exception("The version of the database ["
                                        + updatedVersion.getVersionString()
                                        + "] was not updated to the current IG version [" 
                                        + igVersionString+ "].");
                }                

                logger.info("Update successful.");

                session.commit();
            }
            else {

                logger.info("The version of the database [" + dbVersion.getVersionString()
                            + "] is compatible with this version of IG [" 
                            + igVersion.getVersionString() + "]. Upgrading is not required.");
                return;
            }
        }
        catch (Error e) {

            throw new GraphToolException(e.getMessage(), e);
        }
        catch (Exception e) {

            throw new GraphToolException(e.getMessage(), e);
        }
        finally
        {
            // Aborts whatever transaction is still open on any exit, including the early return
            // when no upgrade is needed. Changes committed in earlier steps stay in place.
            if (session != null && session.isOpen()) {

                session.abort();
            }

            if (connection != null) {

                try {

                    connection.close();
                }
                catch (DatabaseClosedException e) {
                    // Silently fail.
                }
            }
        }
    }

    /**
     * Apply any required 3.2 custom upgrades
     * 
     * @param dbVersion the version of the database being upgraded.
     * @param session the session to use for the upgrade.
     * @param connection the connection manager to use for the upgrade.
     * @param props the graph properties for the database.
     * 
     * @throws Exception if a failure occurs during the custom upgrade.
     */
    private static void doCustom3dot2Upgrade(Version dbVersion,
                                             Session session, Connection connection,
                                             GraphProperties props)
        throws Exception
    {
        logger.info("Performing custom upgrades for 3.2.");
        
        // Removing the pipeline system commits on its own before the placement is replaced. If
        // tasks are still persisted, PIPELINE_IN_USE is thrown here and the placement is left
        // unchanged.
        session.begin();
        shutdownPipeliningSystem();
        session.commit();
        
        logger.info("Updating the placement management system.");
        session.begin();
        updatePlacementManagement(connection, session, dbVersion, props);
        session.commit();
    }
    
    /**
     * Apply any required 3.1 custom upgrades.
     * 
     * @param session the session to use for the upgrade.
     * 
     * @throws Exception if a failure occurs during the custom upgrade.
     */
    private static void doCustom3dot1Upgrade(Session session)
        throws Exception
    {
        logger.info("Performing custom upgrades for 3.1.");
        
        // Connector edge counts and container configurations are updated in this one transaction
        // and committed together.
        session.begin();
                
        logger.info("Updating the central edge count of each connector object.");
        updateEdgeCount();
        
        logger.info("Updating the container configuration type.");
        updateContainerConfiguration(session);
        
        session.commit();
    }

    /**
     * This method is used to retrieve the version of 
     * the schema used to build the SolneVia 
     * database.
     * 
     * @param props the graph properties for this database.
     * 
     * @return the closest version of the database.
     */
    private static Version getDatabaseVersion(GraphProperties props)
    {
        // Set to determine later...
        Version result = null;

        // Pre-3.0 check
        if (VersionManager.isLessThan3dot0()) {
            // Pre-3.0 databases stop the tool here, and run wraps the exception as a
            // GraphToolException.
            throw new VersionException("Unable to upgrade this version of the database (pre-3.0).");
        }

        // 3.0 databases.
        if (VersionManager.isLessThan3dot1()) {
            result = Version.parseVersionString("3.0.0");
        }
        else if (VersionManager.isLessThan3dot2()) { // 3.1 databases.
            result = Version.parseVersionString("3.1.0");
        }
        else if (VersionManager.isLessThan3dot4()) // 3.2 databases
        {
            result = Version.parseVersionString("3.2.0");
        }
        else {
            result = VersionManager.getDatabaseVersion();
        }

        return result;
    }

    /**
     * Determine if the database needs to be updated based on the difference between its
     * current version and the version of this application.
     * 
     * @param dbVersion the version of the database.
     * @param igVersion the version of this application.
     * 
     * @return true if an update is required, false otherwise.
     */
    private static boolean needsUpdate(Version dbVersion, Version igVersion)
    {
        // Only a strictly newer IG version triggers an upgrade. Equal versions, or a database
        // newer than IG, need nothing.
        return igVersion.isGreaterThan(dbVersion);
    }

    /**
     * Determine if the model name should be checked while upgrading the internal schema.
     * 
     * @param dbVersion the version of the database.
     * 
     * @return true if model should be checked, false otherwise.
     */
    private static boolean needsToCheckModelName(Version dbVersion)
    {
        return !dbVersion.isLessThan(Version.parseVersionString("3.1.0"));
    }

    /**
     * Register all class mappings required to upgrade from previous releases.
     */
    public static void createConfigurationMapping(Connection connection)
    {
        // Each call maps a Java class name to its schema class name under the solnevia_impl
        // prefix.
        connection.setSchemaClassName("com.solnevia.impl.ConfigurationValue",
            "solnevia_impl.ConfigurationValue");

        connection.setSchemaClassName("com.solnevia.impl.IGConfiguration",
                                      "solnevia_impl.IGConfiguration");
        
        connection.setSchemaClassName("com.solnevia.impl.ObjectivityConnector",
                                      "solnevia_impl.ObjectivityConnector");
        connection.setSchemaClassName("com.solnevia.impl.FlexibleEdgeChunk",
                                      "solnevia_impl.FlexibleEdgeChunk");
        connection.setSchemaClassName("com.solnevia.impl.MultiVArrayChunk",
                                      "solnevia_impl.MultiVArrayChunk");
        connection.setSchemaClassName("com.solnevia.impl.ArrayBasedEdgeChunk",
                                      "solnevia_impl.ArrayBasedEdgeChunk");
    }

    /**
     * Perform the internal schema update.
     * 
     * @param connection the connection used for the update.
     * @param bootFilePath the path to the boot file.
     */
    private static void doSchemaUpgrade(Connection connection, String bootFilePath)
    {
        // Apply the core schema definitions.
        new CoreSchemaDefinition().applySchema();

        // Apply the PBP schema definitions.
        new PBPSchemaDefinition().applySchema();

        createConfigurationMapping(connection);

        HashMap<String,String> mapping = new HashMap<String,String>();
        
        mapping.put("edgeDetail", "solnevia_impl.FlexibleEdgeChunk");
        // ObjectivityConnector is registered with its edgeDetail field mapped to the given schema
        // class. The two configuration classes use no field mapping.
        connection.registerClass("com.solnevia.impl.ObjectivityConnector",
                                 mapping);
        connection.registerClass("com.solnevia.impl.IGConfiguration");
        connection.registerClass("com.solnevia.impl.ConfigurationValue");
    }

    /**
     * Upgrade the graph to use the default placement model.
     * 
     * @param bootFilePath the path to the boot file.
     * @param props the placement properties.
     */
    private static void doPlacementUpgrade(String bootFilePath,
                                           GraphProperties props)
    {
        ConnectionManager.configureDefaultPlacement(bootFilePath, props);
    }

    /**
     * Copy the current placement properties to the new placement scheme.
     * 
     * @param props the graph properties.
     */
    private static void getPlacementProperties(GraphProperties props)
    {
        // Properties are copied into the new placement scheme only for databases older than 3.2.
        if (VersionManager.isLessThan3dot2()) {
            IntegratedPlacement.copyCurrentPlacementProperties(props);
        }
    }
    
    /**
     * Clears flag bit 2 of every container configuration in the placement
     * configuration container.
     */
    private static void updateContainerConfiguration(Session session) 
        throws Exception
    {
        String containerConfigClassName = "objy.placement.ContainerConfiguration";
        // The object at this fixed id must be a container, otherwise the upgrade fails below.
        ooId hintOid = ooId.oidFrom("#1-4-1-1:1002");
        
        Object container = ObjectivityUtilities.getObjectFromLong(session, 
                                                                  ObjectivityUtilities.getLongFromOid(hintOid));
        
        if (container instanceof ooContObj) {

            Iterator<Object> containers = ((ooContObj)container).scan(containerConfigClassName);
            
            while (containers.hasNext()) {
                
                Object containerConfig = containers.next();

                d_Class manyVertexContainerClass = d_Module.top_level().resolve_class(containerConfigClassName);
                SchemaClass containerClass = new SchemaClass(manyVertexContainerClass);
                Class_Object manyVertexClassObj = new Class_Object(containerConfig);
                int flags = ((Integer)containerClass.getProperty(manyVertexClassObj, "mFlags")).intValue();
                
                // Remove flag bit 2, but don't alter the other flags.
                flags &= ~0x4;
                
                // Writes the masked value back, so 0x7 becomes 0x3, 0x4 becomes 0, and 0x3 stays
                // 0x3.
                containerClass.setProperty(manyVertexClassObj, "mFlags", flags);
            }
        }
        else {
            
            throw new Exception("Could not find placement configuration container.");
        }
    }
    
    /**
     * Recomputes the central edge count of every connector object.
     */
    private static void updateEdgeCount()
    {
        Query q = new Query(ObjectivityConnector.class.getName());
        com.objy.db.app.Iterator connectors = q.execute();
        
        while (connectors.hasNext()) {
            
            ObjectivityConnector connector = (ObjectivityConnector) connectors.next();
            connector.updateCentralEdgeCount();
        }
        
    }
    
    /**
     * Remove all content of the pipeline system.
     */
    private static void shutdownPipeliningSystem()
    {
        Query pipelineTaskQ = new Query(PipelineTask.class.getName());
        
        // Any persisted pipeline task stops the upgrade before any pipeline is deleted.
        if (pipelineTaskQ.getCount() > 0) {
            
            throw PlacementException.PIPELINE_IN_USE();
        }
        
        Query pipelineQ = new Query(PersistentPipelineManager.class.getName());
        com.objy.db.app.Iterator pipelines = null;
        
        try {
            
            pipelines = pipelineQ.execute();

            logger.info("Attempting to remove the old pipeline system.");

            while (pipelines.hasNext()) {
            
                PersistentPipelineManager manager = (PersistentPipelineManager) pipelines.next();
                
                // The whole database holding each pipeline manager's container is deleted, not
                // only the manager.
                ooDBObj db = manager.getContainer().getDB();
                logger.info("Removing pipeline: {}.", db.getOid().getString());
                db.delete();
            }

        }
        finally {
            
            // The iterator is closed even when a delete throws.
            if (pipelines != null) {
             
                pipelines.close();
            }
        }
    }
    
    /**
     * Replaces the old placement system with the new one.
     * 
     * @param connection the connection instance
     * @param session the session instance
     * @param dbVersion the version of the database being upgraded.
     * @param props the graph properties for the database.
     * @throws StorageException if a failure occurs during access to storage.
     * @throws ConfigurationException if a failure occurs while apply placement configuration.
     */
    private static void updatePlacementManagement(Connection connection, Session session, Version dbVersion, GraphProperties props) 
        throws StorageException, ConfigurationException
    {
        String className = "com.solnevia.impl.plugins.pwp.IntegratedPlacement";
        logger.debug("Tearing down old placement system : {}", className);
        
        // The old placement database is kept until the new placement is persisted and the
        // configuration points at it, and it is deleted last.
        ooDBObj oldPlacementDb = IntegratedPlacement.tearDownCurrentPlacement(props);

        // This second value is the one written as Placement.ImplClass below.
        className = "com.solnevia.impl.plugins.pbp.IntegratedPlacement";
        logger.debug("Upgrading to new placement system : {}", className);

        // Apply new placement configuration.
        PBPConfig config = new PBPConfig(props);

        // The new placement is persisted, then initialized, then given the configuration built
        // from the graph properties.
        PersistentPlacement placement = new PersistentPlacement();
        placement.persist();
        placement.initialize();
        config.configure(placement);

        Query queryCfgObj = new Query(IGConfiguration.class.getName());
        com.objy.db.app.Iterator iter = queryCfgObj.execute();

        // Only the first configuration object found is updated. With none, the placement class
        // setting is left as it was.
        if (iter.hasNext()) {
            IGConfiguration cfg = (IGConfiguration) iter.next();
            cfg.setConfigurationStringValue("Placement.ImplClass", className);
        }
        
        // A missing old placement database is only logged, and the upgrade continues.
        if (oldPlacementDb == null) {
            
            logger.error("Unable to delete old placement database.");
        }
        else {
            
            oldPlacementDb.delete();
        }
    }

    /**
     * This method parses the command line arguments into the
     * tool parameters.
     * 
     * @param args command line arguments
     */
    private static void processArguments(String[] args)
    {
        _parsedCommand.setProgramName(TOOLNAME);
        // Options match without regard to case, so the help text's "-bootfile" selects -bootFile.
        _parsedCommand.setCaseSensitiveOptions(false);

        try {
            
            _parsedCommand.parse(args);
            
        } catch(Exception e) {

            System.err.println("Exception: " + e.getMessage());
            _parsedCommand.usage();
            System.exit(1);
        }

        // Running with no arguments prints help and exits with status 0.
        if (args.length == 0 || _appParams.help) {

            displayHelp();
            _parsedCommand.usage();
            System.exit(0);
        }

        if (_appParams.bootFilePath == null)
        {
            System.err.println("A boot file [-bootfile] is required");
            _parsedCommand.usage();
            System.exit(1);
        }
    }


    /**
     * This method outputs helpful information about using
     * the tool.
     */
    private static void displayHelp()
    {
        System.out.println("\nDescription:");
        System.out.println("  Upgrades the version of the graph database to the \n" +
                           "  current version of SolneVia (IG).  Any new internal schema \n" +
                           "  will be added and the default IG placement model updated. Other \n" +
                           "  version specific changes may be executed also to make your application \n" +
                           "  compatible with this version of IG."); 
        System.out.println("\nExample:");
        System.out.println("  igupgrade\t -bootfile test.boot");
    }
}
