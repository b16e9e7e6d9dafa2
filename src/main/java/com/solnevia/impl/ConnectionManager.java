package com.solnevia.impl;

import com.solnevia.ConfigurationException;
import com.solnevia.GraphDatabase;
import com.solnevia.StorageException;
import com.solnevia.VersionException;
import com.solnevia.impl.schema.SchemaManager;
import com.solnevia.tools.placement.PlacementTools;
import com.objy.db.DatabaseClosedException;
import com.objy.db.DatabaseNotFoundException;
import com.objy.db.DatabaseOpenException;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.TransactionInProgressException;
import com.objy.db.app.Connection;
import com.objy.db.app.Session;
import com.objy.db.app.ooFDObj;
import com.objy.db.internal.tools.ToolParameters;
import com.objy.pm.Access;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager class for handling all aspects related to initiating and terminating
 * the connection to an IG Instance.
 *
 */
public class ConnectionManager {
    private final static Logger logger = LoggerFactory.getLogger(ConnectionManager.class);

    private final static int MAX_SCHEMA_PAGES_PER_CONNECTION = 500;
    private final static String DEFAULT_MAX_OPEN_FILES = "-1";

    // Allows returning shared handle for repeated open to same file
    private static Map<Connection, SolneVia> _openedConnections = new HashMap<>();

    /**
     * Opens the connection and a licensed startup session. It then either returns the cached
     * instance, or initializes schema, placement and a new instance under the FD lock. The startup
     * session is always terminated. The caller's props are left as they are.
     */
    public static GraphDatabase connect(String graphName, String rawFilename, GraphProperties props, String bootFileName, boolean create) throws StorageException, ConfigurationException {
        Connection connection = null;
        Session tempSession = null;
        GraphProperties placementProps = null;
        SolneVia graph = null;

        try {
            // The default of -1 leaves the file limit untouched; only values above 8 are applied.
            int openFiles = props.getIntegerProperty("OpenFileLimit", DEFAULT_MAX_OPEN_FILES);
            if (openFiles > 8) {
                // Set the same file limit for now
                if (Connection.current() == null) {
                    // We only set a connection level file max if the process is not already connected
                    // If a connection exists, the setting will have been done prior
                    Connection.setFileCount(openFiles);
                }
            }

            // Get the placement (and other) properties from the global set
            placementProps = props.getScopedProperties("Placement");
            String prefRankFilePath = placementProps.getProperty("PreferenceRankFile");

            if (prefRankFilePath != null)       // Bring in the preference rank file's path
                Connection.enableConfiguration(false, prefRankFilePath);

            logger.debug("Opening Objectivity/DB connection for bootfile : {}", bootFileName);
            connection = Access.openIgConnection(bootFileName, 2, MAX_SCHEMA_PAGES_PER_CONNECTION);

            // Disable auto placement
            connection.setAMSUsage(0);

            // Do not use thread specific memory - Set the policy to lock
            connection.setThreadPolicy(0);

            // Setup to use the desired class loader
            connection.useContextClassLoader(props.getBooleanProperty("UseContextClassLoader", "true"));

            // Get a session to use for startup
            tempSession = getLicensedSession(connection, props.getBooleanProperty("PerformAutoRecovery", "false"));

        } catch (DatabaseOpenException de) {
            // Open failures are mapped by cause: an already open database becomes a
            // StorageException, a missing graph a ConfigurationException.
            throw StorageException.DATABASE_ALREADY_OPEN(rawFilename, de);
        } catch (DatabaseNotFoundException dbnfe) {
            throw ConfigurationException.GRAPH_NOT_FOUND(rawFilename, dbnfe);
        }

        // Held through initialization, so two threads opening the same connection cannot both
        // build an instance.
        synchronized (_openedConnections) {
            if (_openedConnections.containsKey(connection)) {
                logger.debug("IG Instance already exists for connection, returning reference");
                graph = _openedConnections.get(connection);

                // No need for subsequent open session, just end it.
                tempSession.terminate();
            } else {
                FdInitializationLock lock = null;
                try {
                // Only existing graphs are checked; a newly created graph has nothing to verify.
                if (!create) {
                    // Ensure graph database is compatible with the library
                    verifyCompatability(connection, tempSession);
                }

                SchemaManager.initializeGraphModelSchema(connection, tempSession, create);

                // Create-only steps. The default placement is imported before containers are
                // precreated, versions are recorded, and the custom placement and setup commands
                // run.
                if (create) {
                    // Configure the placement schema
                    configureDefaultPlacement(bootFileName, placementProps);

                    // Precreate any substituted containers
                    String defaultPlacerPoolSize = placementProps.getProperty("PreAllocContainerCount");
                    if (defaultPlacerPoolSize != null) {
                        PlacementTools.preCreateContainersForDefaultPlacers(bootFileName, defaultPlacerPoolSize);
                    }

                    SchemaManager.setSchemaVersion(tempSession);
                    VersionManager.initializePersistedGraphVersion(tempSession);

                    // Load the custom placement settings
                    configureCustomPlacement(bootFileName, placementProps);
                }

                    // Get batch startup lock
                    lock = new FdInitializationLock(tempSession);

                    // Initialize the IG Instance for use
                    graph = new SolneVia(graphName, connection, props);

                    // Cache the graph instance for this connection
                    _openedConnections.put(connection, graph);
                } finally {
                    if (lock != null) {
                        lock.release();
                    }

                    // Runs on success and failure alike.
                    tempSession.terminate();

                    // Cleanup properties; the caller's props stay, so a failed create can delete
                    // the federation it made.
                    placementProps.clear();

                    // If exception occurred after opening connection and before
                    // initializing the IG instance, ensure the connection is
                    // closed.
                    if (graph == null && connection.isOpen()) {
                        try {
                            connection.close();
                        } catch (DatabaseClosedException dce) {
                            logger.warn("DatabaseClosedException occured during failed open attempt", dce.getMessage());
                        } catch (TransactionInProgressException tpe) {
                            logger.warn("TransactionInProgressException occured during failed open attempt", tpe.getMessage());
                        }
                    }
                }
            }
        }

        return graph;
    }

    /**
     * Set up the default placement settings.
     */
    public static void configureDefaultPlacement(String bootfile, GraphProperties placementProps) {
        // Falls back to IG.pmd when no placement file is configured. Any failure is reported
        // against that file name.
        String placementPmdFile = placementProps.getProperty("_PmdFilePath_");

        try {
            // Load the default placement scheme from the PMD file
            ToolParameters parameters = new ToolParameters();
            if (placementPmdFile == null) {
                placementPmdFile = "IG.pmd";
            }
            parameters.add("infile", placementPmdFile);
            parameters.add("bootfile", bootfile);

            // Perform work
            ObjectivityTools.executeUTICommand("importplacement", parameters);
        } catch (Exception e) {
            throw StorageException.ON_MODEL_LOAD_ERROR(placementPmdFile, e);
        }

    }

    /**
     * Both steps are optional and run only when their property is set.
     */
    private static void configureCustomPlacement(String bootfile, GraphProperties graphProperties) throws ConfigurationException {
        // Load the custom placement if provided
        String customPathName = graphProperties.getProperty("PmdFilePath");
        if (customPathName != null) {
            // Load the custom placement scheme from the provided pmd file
            PlacementTools.loadUserModel(bootfile, customPathName);
        }

        // Load the post setup commands if provided
        String postCreateCommandFile = graphProperties.getProperty("SetupCommandFile");
        if (postCreateCommandFile != null) {
            Map<String, String> params = new HashMap<>();
            params.put("infile", postCreateCommandFile);
            ObjectivityTools.executeCommand("objy execute", params, null);
        }
    }

    /**
     * Rejects graphs holding a GraphConfiguration database and those needing a schema upgrade. The
     * transaction is aborted if either check throws.
     */
    private static void verifyCompatability(Connection conn, Session session) {
        try {
            session.begin();

            ooFDObj fd = session.getFD();
            String versionString = VersionManager.getCurrent().getVersionString();

            // A graph containing the GraphConfiguration database is incompatible
            if (fd.hasDB("GraphConfiguration")) {
                throw VersionException.INCOMPATIBLE_VERSION(versionString);
            }

            // Detect if upgrade of schema is required
            VersionManager.checkRequiresUpgrade();

            session.commit();
        } finally {
            if (session.isOpen()) {
                session.abort();
            }
        }
    }

    /**
     * Returns a session with its transaction committed. On any failure the session is terminated
     * and the connection closed before a StorageException is thrown. If the abort itself fails,
     * its message replaces the original one.
     */
    private static Session getLicensedSession(Connection conn, boolean performAutoRecovery) {
        // Open a session
        Session session = new com.objy.db.app.Session(10, MAX_SCHEMA_PAGES_PER_CONNECTION, "license");
        session.setIteratorSkipInternal(false);
        session.setAllowUnregisterableTypes(true);
        session.setHotMode(false);

        // Recovery failures are only logged; the license check below still runs.
        if (performAutoRecovery) {
            try {
                session.setRecoveryAutomatic(true);
                session.begin();
                session.commit();
            } catch (Exception e1) {
                logger.warn("Session autorecovery did not complete : {}", e1.getMessage());
            }
        }

        // Check the IG version and node count
        try {
            session.begin();
            VersionManager.licensedFor(Access.getIGVersion());
            Access.getIGNodes();
            session.commit();

            return session;
        } catch (Exception e) {
            String errorMessage = e.getMessage();
            // The cause is kept, but with an empty stack trace.
            e.setStackTrace(new StackTraceElement[0]);

            try {
                if (session.isOpen()) {
                    session.abort();
                }
            } catch (ObjyRuntimeException orex) {
                errorMessage = orex.getMessage();
            } finally {
                session.terminate();
            }

            try {
                conn.close();
            } catch (DatabaseClosedException orex) {
            }

            throw new StorageException(errorMessage, e);
        }
    }

    /**
     * Only connections registered by connect are closed. If close throws, the entry stays in the
     * map.
     */
    public static void closeConnection(Connection conn) throws DatabaseClosedException, TransactionInProgressException {
        synchronized (_openedConnections) {
            if (_openedConnections.containsKey(conn)) {
                conn.close();
                _openedConnections.remove(conn);
            }
        }
    }
}
