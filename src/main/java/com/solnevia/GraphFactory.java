package com.solnevia;

import com.solnevia.impl.ConnectionManager;
import com.solnevia.impl.GraphProperties;
import com.solnevia.impl.ObjectivityTools;
import com.objy.db.DatabaseClosedException;
import com.objy.db.TransactionInProgressException;
import com.objy.db.app.Connection;
import com.objy.db.internal.tools.ToolParameters;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The GraphFactory class allows new graph databases to be created and
 * graph database instances to be opened. These instances are
 * configurable through configuration files and property maps.
 */
public class GraphFactory
{
    /**
     * The logger is used only for trace and debug output during logging setup and create rollback.
     */
    static final Logger logger = LoggerFactory.getLogger(GraphFactory.class);

    /**
     * This is the current working directory. It is the boot file directory when BootFilePath is
     * unset, and the fallback for MasterDatabasePath in createGraph.
     */
    static final String DEFAULT_BOOT_FILE_PATH = ".";

    /**
     * Prevent instantiation.
     */
    private GraphFactory()
    {
    }

    /**
     * Open an existing graph database with name <code>name</code>, using the
     * default configuration files.
     * 
     * @param name
     *            name of the graph database
     * @throws ConfigurationException
     *             if a configuration error occurs during opening of the graph
     *             database
     * @throws StorageException
     *             if an error occurs while opening the graph database
     */
    public static GraphDatabase open(String name) throws ConfigurationException, StorageException
    {
        // A null configPath means the default configuration files are used.
        return open(name, null);
    }

    /**
     * Open an existing graph database with name <code>name</code>, using the
     * configuration found through <code>configPath</code>.
     * 
     * @param name
     *            the name of the graph database instance
     * @param configPath
     *            search path for configuration component, such as a configuration
     *            file or local/global local configuration files.
     * @throws ConfigurationException
     *             if a configuration error occurs during opening of the graph
     *             database
     * @throws StorageException
     *             if an error occurs while opening the connection to the
     *             graph database
     */
    public static GraphDatabase open(String name, String configPath)
        throws ConfigurationException, StorageException
    {
        // No override map is given here. The three-argument form passes one whose entries override
        // the file properties.
        GraphProperties props = GraphProperties.loadFromFile(name, configPath, null);
        // false means attach to an existing federation rather than one just created by
        // createGraph.
        return openGraph(name, props, false);
    }

    /**
     * Open an existing graph database with name <code>name</code>, using the
     * configuration found through <code>configPath</code> overridden by the
     * properties in <code>map</code>.
     * 
     * @param name
     *            the name of the graph database instance
     * @param configPath
     *            search path for configuration component, such as a configuration
     *            file or local/global local configuration files.
     * @param map
     *            a map containing properties that will override properties
     *            originated from configuration files
     * @throws ConfigurationException
     *             if a configuration error occurs during opening of the graph
     *             database
     * @throws StorageException
     *             if an error occurs while opening the connection to the
     *             graph database
     */
    public static GraphDatabase open(String name, String configPath, Map<String, String> map)
        throws ConfigurationException, StorageException
    {
        GraphProperties props = GraphProperties.loadFromFile(name, configPath, map);
        return openGraph(name, props, false);
    }

    /**
     * Create a new graph database named <code>name</code>, using the default
     * configuration files.
     * 
     * @param name
     *            the name of the graph database instance
     * @throws ConfigurationException
     *             if a configuration error occurs during creation of the graph
     *             database
     * @throws StorageException
     *             if an error occurs while creating the graph database
     */
    public static void create(String name) throws ConfigurationException, StorageException
    {
        create(name, null);
    }

    /**
     * Create a new graph database named <code>name</code>, using the
     * configuration found through <code>configPath</code>.
     * 
     * @param name
     *            the name of the graph database instance
     * @param configPath
     *            search path for configuration component, such as a configuration
     *            file or local/global local configuration files.
     * @throws ConfigurationException
     *             if a configuration error occurs during creation of the graph
     *             database
     * @throws StorageException
     *             if an error occurs while creating the graph database
     */
    public static void create(String name, String configPath) throws ConfigurationException, StorageException
    {
        GraphProperties props = GraphProperties.loadFromFile(name, configPath, null);
        createGraph(name, props);
    }

    /**
     * Create a new graph database named <code>name</code>, using the
     * configuration found through <code>configPath</code> overridden by the
     * properties in <code>map</code>.
     * 
     * @param name
     *            the name of the graph database instance
     * @param configPath
     *            search path for configuration component, such as a configuration
     *            file or local/global local configuration files.
     * @param map
     *            a map containing properties that will override properties
     *            originated from configuration files
     * @throws ConfigurationException
     *             if a configuration error occurs during creation of the graph
     *             database
     * @throws StorageException
     *             if an error occurs while creating the graph database
     */
    public static void create(String name, String configPath, Map<String, String> map)
        throws ConfigurationException, StorageException
    {
        GraphProperties props = GraphProperties.loadFromFile(name, configPath, map);
        createGraph(name, props);
    }

    /**
     * Delete the graph database named <code>name</code>, using the default
     * configuration files. Any current connection is closed first.
     * <p>
     * This action will irrecoverably delete the graph database named <code>name</code>.
     * 
     * @param name
     *            the name of the graph database instance
     * @throws ConfigurationException
     *             if a configuration error occurs while trying to delete the graph database
     * @throws StorageException
     *             if an error occurs while deleting the graph database
     */
    public static void delete(String name) throws ConfigurationException, StorageException
    {
        delete(name, null);
    }

    /**
     * Delete the graph database named <code>name</code>, using the
     * configuration found through <code>configPath</code>. Any current
     * connection is closed first.
     * <p>
     * This action will irrecoverably delete the graph database named <code>name</code>.
     * 
     * @param name
     *            the name of the graph database instance
     * @param configPath
     *            search path for configuration component, such as a configuration
     *            file or local/global local configuration files.
     * @throws ConfigurationException
     *             if a configuration error occurs while trying to delete the graph database
     * @throws StorageException
     *             if an error occurs while deleting the graph database
     */
    public static void delete(String name, String configPath) throws ConfigurationException, StorageException
    {
        GraphProperties props = GraphProperties.loadFromFile(name, configPath, null);
        deleteGraph(name, props);
    }

    /**
     * Delete the graph database named <code>name</code>, using the
     * configuration found through <code>configPath</code> overridden by the
     * properties in <code>map</code>. Any current connection is closed first.
     * <p>
     * This action will irrecoverably delete the graph database named <code>name</code>.
     * 
     * @param name
     *            the name of the graph database instance
     * @param configPath
     *            search path for configuration component, such as a configuration
     *            file or local/global local configuration files.
     * @param map
     *            a map containing properties that will override properties
     *            originated from configuration files
     * @throws ConfigurationException
     *             if a configuration error occurs while trying to delete the graph database
     * @throws StorageException
     *             if an error occurs while deleting the graph database
     */
    public static void delete(String name, String configPath, Map<String, String> map)
        throws ConfigurationException, StorageException
    {
        GraphProperties props = GraphProperties.loadFromFile(name, configPath, map);
        deleteGraph(name, props);
    }

    /**
     * Open/attach to the graph database's federated database using the provided GraphProperties.
     *
     * @param name
     *            the name of the graph instance we are creating this graph for.
     * @param props
     *            graph properties
     * @param create
     *            whether the connection is made while creating the graph database
     * @return the opened/attached graph database
     * @throws ConfigurationException
     * @throws StorageException
     */
    private static GraphDatabase openGraph(String name, GraphProperties props, boolean create)
        throws ConfigurationException, StorageException
    {
        // Initialize the logging based on the properties
        setLoggingOptions(name, props);

        // DatabaseName, if set, replaces the graph name as the federation name. The boot file is
        // <BootFilePath>/<federation>.boot. For example, name "g" with BootFilePath "/data" and no
        // DatabaseName gives "/data/g.boot". With neither property set it gives "./g.boot".
        String federationName = props.getProperty("DatabaseName", name);
        String bootFileName = props.getProperty("BootFilePath", DEFAULT_BOOT_FILE_PATH) + "/"
            + federationName + ".boot";

        // Obtain a connection for the graph
        return ConnectionManager.connect(name, federationName, props, bootFileName, create);
    }

    /**
     * Set the logging options from the properties provided.
     *
     * @param name Name of the graph database
     * @param props Graph properties
     */
    private static void setLoggingOptions(String name, GraphProperties props)
    {
        // Failures while setting up logging are only traced, so a bad Logging section never stops
        // open, create or delete.
        try
        {
            // Initialize the logging based on the properties
            GraphProperties logProps = props.getScopedProperties("Logging");
            // Session logging stays off unless Logging.EnableSessionLogging is true.
            boolean enableLogging = logProps.getBooleanProperty("EnableSessionLogging", "false");

            if (enableLogging)
            {
                // These three values are fixed. Only the log directory and file name come from
                // properties.
                int traceMode = 31;
                boolean useStdError = true;
                boolean sessionOnly = true;
                String logFileDir = logProps.getProperty("LogDirPath", ".");
                // The default log file is the graph name plus ".txt", e.g. "g.txt", written to the
                // current directory.
                String logFileName = logProps.getProperty("MainLogName", name +".txt");

                Connection.setLoggingOptions (traceMode, useStdError, sessionOnly, logFileDir, logFileName);
            }
        }
        catch (Exception ex)
        {
            logger.trace("Unable to initialize logging: {} ", ex.getMessage());
        }
    }
    
    /**
     * Creates a new graph database with the name <code>name</code> as defined by the properties,
     * then opens and closes it once. If that fails, the partially created database is deleted.
     * 
     * @param name the name of the graph instance we are creating this graph for
     * @param props the properties that define this graph
     */
    private static void createGraph(String name, GraphProperties props)
        throws ConfigurationException, StorageException
    {
        // Initialize the logging based on the properties
        setLoggingOptions(name, props);

        ToolParameters createparms = new ToolParameters();
        String databaseName = props.getProperty("DatabaseName", name);
        String lockHost = props.getProperty("LockServerHost");
        String masterDatabaseHost = props.getProperty("MasterDatabaseHost");
        // MasterDatabasePath falls back to BootFilePath, then to ".". By default the federation is
        // therefore created where openGraph later looks for the boot file.
        String masterDatabasePath = props.getProperty("MasterDatabasePath",
                                                      props.getProperty("BootFilePath", DEFAULT_BOOT_FILE_PATH));
        String licenseFile = props.getProperty("LicenseFile");
        // PageSize defaults to 16384 when the property is absent.
        String pageSize = GraphProperties.convertKtoBytes("PageSize",
                                                      props.getProperty("PageSize", "16384"));

        // Set-up boot file parms
        createparms.add("fddirpath", masterDatabasePath);

        // Add the lock server host if necessary
        if (lockHost != null)
        {
            createparms.add("lockserverhost", lockHost);
        }

        // Add the master database host if necessary
        if (masterDatabaseHost != null)
        {
            createparms.add("fddirhost", masterDatabaseHost);
        }

        // Set the license file if necessary
        if (licenseFile != null)
        {
            createparms.add("licensefile", licenseFile);
        }

        // Set the page size
        createparms.add("pagesize", pageSize);

        // Set the database name
        createparms.add("fdname", databaseName);

        // Create the database
        ObjectivityTools.executeUTICommand("createfd", createparms);

        // The new federation is opened once with create=true and closed at once. If that fails,
        // the federation is deleted, so a failed create leaves nothing behind unless the delete
        // fails too.
        try
        {
            openGraph(name, props, true).close();
        }
        catch (StorageException ex)
        {
            logger.debug("Failure during database instance create, undoing...");
            // The cast holds because autoDeleteGraph returns either ex itself or a new exception
            // of the same class as ex.
            throw (StorageException) autoDeleteGraph(databaseName, props, ex);
        }
        catch (ConfigurationException ex)
        {
            logger.debug("Failure during database instance create, undoing...");
            // Same rule as above: the returned exception is always a ConfigurationException here.
            throw (ConfigurationException) autoDeleteGraph(databaseName, props, ex);
        }
    }

    /**
     * Deletes a partially created graph database.
     * 
     * @param name of the graph database
     * @param props graph properties
     * @param cause the failure that triggered the deletion
     * @return <code>cause</code>, or an exception of the same kind that also reports
     * a failure of the deletion
     */
    private static Exception autoDeleteGraph(String name, GraphProperties props, Exception cause)
    {
        try
        {
            // deleteGraph resolves DatabaseName from props again, so it reaches the same boot file
            // the create used.
            deleteGraph(name, props);
        }
        catch (Exception ex)
        {
            // The class of the original failure is kept so the casts in createGraph hold.
            if (cause instanceof ConfigurationException)
            {
                return ConfigurationException.ERROR_ON_DELETE(cause, ex);
            }
            else
            {
                return StorageException.ERROR_ON_DELETE(cause, ex);
            }
        }
        // The delete succeeded, so the original failure is returned unchanged.
        return cause;
    }

    /**
     * Closes any current connection and deletes the graph database.
     * 
     * @param name of the graph database
     * @param props graph properties
     */
    private static void deleteGraph(String name, GraphProperties props)
        throws ConfigurationException, StorageException
    {
        // Initialize the logging based on the properties
        setLoggingOptions(name, props);

        // Close the current connection, if any, before deleting
        com.objy.db.app.Connection conn = com.objy.db.app.Connection.current();

        // Only the connection current in this process is closed. If it is already closed or a
        // transaction is in progress, the delete stops before any file is touched.
        if (conn != null)
        {
            try
            {
                ConnectionManager.closeConnection(conn);     
            }
            catch (DatabaseClosedException ex)
            {
                throw StorageException.ERROR_CONNECTION_NOT_CLOSED(ex);
            }
            catch (TransactionInProgressException ex)
            {
                throw StorageException.ERROR_CONNECTION_NOT_CLOSED(ex);
            }
        }

        // This must match the boot file rule in openGraph. Otherwise delete would target a
        // different federation than open.
        String federationName = props.getProperty("DatabaseName", name);
        String bootFileName = props.getProperty("BootFilePath", DEFAULT_BOOT_FILE_PATH) + "/"
            + federationName + ".boot";

        deleteObjyFederation(bootFileName);
    }

    /**
     * Deletes the federated database through ObjectivityTools.
     * 
     * @param bootFileName boot file of the federated database
     * @throws StorageException 
     */
    private static void deleteObjyFederation(String bootFileName) throws StorageException
    {
        ToolParameters deleteparms = new ToolParameters();
        // The delete tool receives only the boot file. The name and other properties are not
        // passed on.
        deleteparms.add("bootfile", bootFileName);

        ObjectivityTools.executeUTICommand("deletefd", deleteparms);
    }
}
