/*
 * Runs a long-lived command-line agent that connects to a SolneVia graph database and loops until
 * stopped, optionally monitoring pipelines and otherwise claiming batches of pipeline work from
 * the placement worker and processing them. Each loop iteration opens a read transaction with the
 * default policies for monitoring, claiming and preprocessing, then commits it and opens a
 * read-write transaction with the pipeline policies for the actual processing. Static fields hold
 * the parsed options, the connection, the task context, idle/timeout state and running profiling
 * statistics that are reported back through the placement worker. main must parse arguments and
 * connect before the loop, because the loop relies on the context and worker set up by
 * configureAgentSession.
 */
package com.solnevia.impl.plugins.pbp.pipelining;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.beust.jcommander.converters.BaseConverter;
import com.google.common.collect.Maps;
import com.solnevia.AccessMode;
import com.solnevia.GraphFactory;
import com.solnevia.Transaction;
import com.solnevia.impl.GraphProperties;
import com.solnevia.impl.GraphSessionData;
import com.solnevia.impl.SolneVia;
import com.solnevia.impl.ObjectivityTransaction;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pbp.PBPWorker;
import com.solnevia.impl.plugins.pbp.TargetFinderImpl;
import com.solnevia.impl.plugins.pbp.config.StoragePreference;
import com.solnevia.impl.plugins.pbp.pipelining.tasks.TaskUtils;
import com.solnevia.impl.plugins.pbp.tasking.PBPTaskContext;
import com.solnevia.impl.util.FileUtils;
import com.solnevia.policies.EdgePipeliningPolicy;
import com.solnevia.policies.PolicyChain;
import com.solnevia.policies.TaskPipeliningPolicy;
import com.solnevia.policies.UpdatePolicy;
import com.solnevia.tools.impl.CommonToolMethods;
import com.objy.db.LockNotGrantedException;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.Session;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.LogManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the pipeline agent for processing the pipeline work.
 * 
 * Agent functionality:
 *  - connects to a graph database
 *  - asks if any pipeline work available in the specified database
 *  - if none, sleeps for "idle time" and then queries again
 *  - if there is, locks and begins executing the pipeline work
 */
public class PipelineAgent {

    private static final String TOOLNAME = "igpipelineagent";
    private static final String TOOLDESCRIPTION = "Pipeline Agent";

    private static final Logger logger = LoggerFactory.getLogger(PipelineAgent.class);

    private static final int SCHEMA_ISSUE_EXIT_CODE = 250;

    /**
     * Policies for the read transaction that monitors, claims and preprocesses work;
     * PIPELINE_POLICIES below adds edge pipelining for the read-write processing transaction.
     */
    private static final PolicyChain DEFAULT_POLICIES = new PolicyChain(new TaskPipeliningPolicy());
    private static final PolicyChain PIPELINE_POLICIES = 
            new PolicyChain(Arrays.asList(new UpdatePolicy[] { new EdgePipeliningPolicy(), new TaskPipeliningPolicy() }));

    /**
     * JCommander option holder; each field's initializer is the value used when the option is
     * absent, and option matching is case-insensitive (set in processArguments), so "-idletime"
     * matches "-idleTime".
     */
    protected static class PipelineAgentParams {
        @Parameter(names = {"-bootfile"}, description = "Path to the boot file for this graph database.")
        public String bootFilePath = null;

        @Parameter(names = { "-properties" }, description = "Path to the SolneVia properties file.")
        public String graphPropFile = null;

        @Parameter(names = { "-propertyScope" }, description = "SolneVia properties scope name.")
        public String propertyScope = null;

        @Parameter(names = { "-idleTime" }, description = "Agent idle timeout (ms) when no work is pending.")
        public int idleTime = PipelineAgentConfig.DEFAULT_IDLE_TIME;

        @Parameter(names = { "-hostPreference" }, converter = StoragePreferenceConverter.class,
                description = "Determines pipeline agent's processing host preference (HOST | ANY). " +
                "If not set, agent operates in \"HostOnly\" mode.")
        public StoragePreference hostPreference = null;

        @Parameter(names = { "-agentId" }, description = "Custom agent identifier (default uses pid@host).")
        public String agentId = null;

        @Parameter(names = {"-loggingProperties"}, description = "Provide non-default JUL logging properties.")
        public String loggingProps = null;

        @Parameter(names = { "-userTaskDirectory" }, description = "[tasking] Directory that agent will monitor for user task classes")
        public String userTaskDirectory = null;

        @Parameter(names = { "-monitor" }, description = "Start this agent as a pipeline monitor which will time out dead agents.")
        public boolean monitor = false;

        @Parameter(names = { "-monitorOnly" }, description = "Start this agent as a pipeline monitor which will not process tasks.")
        public boolean monitorOnly = false;

        @Parameter(names = { "-reapTimeout" }, description = "[monitor] Timeout (ms) for recovering locked tasks due to failed agents.")
        public int reapTimeout = 600000;

        @Parameter(names = { "-lockTimeout" }, description = "[monitor] Timeout (ms) for locking pipelines during monitoring.")
        public int lockTimeout = PipelineAgentConfig.DEFAULT_LOCK_TIMEOUT;

        @Parameter(names = { "-maxBatchSize" }, description = "Maximum number of pipeline tasks processed by this agent at a time.")
        public int workChunkLimit = 200000;

        @Parameter(names = { "-agentTimeout" }, description = "Timeout (ms) while idle before this agent self-terminates. " +
                "A no timeout value (default) is indicated by a -1.")
                public int agentTimeout = NO_TIMEOUT;

        @Parameter(names = { "-profile" }, description = "[tasking] Enable profiling statistics to be collected by this agent.")
        public boolean profile = false;

        @Parameter(names = { "-vertexFilter" }, hidden = true,
                description = "Enables use of a filter (used for avoiding duplicate vertex data) " +
                        "for pipelined query in favor of only database queries.")
                public boolean useFilter = false;

        @Parameter(names = { "-filterSize" }, hidden = true,
                description = "Initial Size of the filter to be used to avoid duplicate objects.")
                public int filterSize = 1000000;

        @Parameter(names = { "-maxCleanupRetries" }, hidden = true,
                description = "[monitor] Maximum number of attempts to cleanup transactions from timed out agents.")
                public int maxCleanupRetries = MAX_CLEANUP_RETRY_COUNT;

        @Parameter(names = { "-hideDebugInfo" }, hidden = true,
                description = "[monitor] Hides the container debug info from the monitor output.")
                public boolean hideDebugInfo = false;

        @Parameter(names = { "-maxCountainerCount" }, hidden = true,
                description = "Max number of containers that are processed by the agent at a time.")
                public int containerLimit = 10;

        @Parameter(names = { "-sessionLogs" }, hidden = true,
                description = "Capture Objectivity/DB session logs.")
                public boolean sessionLogs = false;

        @Parameter(names = { "-configFile" }, hidden = true,
                description = "File path for localhost preference rank file.")
                public String configFile = null;

        @Parameter(names = { "-help", "--help" }, description = "Display help.")
        private boolean help = false;
    }

    /**
     * Parsed options are static so every helper reads the same instance that main's parse filled
     * in.
     */
    private static PipelineAgentParams _appParams = new PipelineAgentParams();
    private static JCommander _parsedCommand = new JCommander(_appParams);

    private static SolneVia _graphDB = null;
    
    /**
     * Set by checkTimeout or by an interrupted sleep; the main loop tests it at the top of each
     * iteration and before sleeping.
     */
    private static volatile boolean _stopped = false;    
    /**
     * Tracks the idle/active state so the transition messages are logged once per change rather
     * than every iteration.
     */
    private static boolean _idle = false;
    private static String _databaseName = null;
    private static PBPTaskContext _objyContext = null;
    private static UserTaskClassLoader _userTaskLoader = null;
    /**
     * Handle from the last batch whose post-processing task count was non-zero; passed to
     * getPipelineWork on the next claim and reset to null on a clean batch or any processing
     * exception.
     */
    private static PipelineHandle _previousPipelineHandle = null;
    private static PBPWorker _placementWorker = null;
    /**
     * Stays 0 unless a schema refresh is required, in which case main exits with
     * SCHEMA_ISSUE_EXIT_CODE.
     */
    private static int _exitCode = 0;

    private static final int NO_TIMEOUT = -1;
    private static final int MAX_CLEANUP_RETRY_COUNT = 5; // number of times to attempt cleaning up orphaned transactions

    private static final String AVE_PREPROCESS_TIME = "AvePreProcessTime";
    private static final String AVE_PROCESS_TIME = "AveProcessTime";
    private static final String CONTAINER_COUNT = "ContainerCount";
    private static final String PROCESS_STD_DEV = "ProcessStdDev";
    private static final String PROCESS_TASK_COUNT = "TasksProcessed";
    private static final String STORED_EXCEPTION = "Exception";
    private static final String EXCEPTION_TIME = "ExceptionTime";

    /**
     * Start of the current idle period in ms; 0 means no idle period is being timed.
     */
    private static long _beginTime = 0L; 
    /**
     * The fields below are running profiling statistics updated by logProcessingTime and partly
     * reset by clearStatistics; _processNo counts batches averaged since the last reset.
     */
    private static int _processNo = 0;			
    private static long _avePreProcessTime = 0;
    private static long _aveProcessTime = 0;
    private static long _agentProfileId = 0;
    private static long _processResid = 0;
    private static long _processTaskCount = 0;
    private static String _storedEx = null;

    /**
     * Sequence is parse options, configure logging, build the agent id, connect (exit 1 on
     * failure), then loop until _stopped, and finally exit with _exitCode.
     */
    public static void main(String[] args) {
        CommonToolMethods.printHeader(TOOLNAME, TOOLDESCRIPTION);

        processArguments(args);

        configureLogging(_appParams.loggingProps);
        
        _appParams.agentId = configureAgentId(_appParams.agentId);
        logger.info("Starting SolneVia Pipeline Agent {}.", _appParams.agentId);

        if (!connectToGraph()) {
            logger.info("Stopping SolneVia Pipeline Agent {}...", _appParams.agentId);
            System.exit(1);
        }

        // Starts the idle timer before any work is found, so an agent with an -agentTimeout that
        // never finds work still times out.
        setAgentIdle();

        // start processing pipeline work
        Transaction tx = null;
        try {
            PipelineHandle pipelineHandle = null;
            while (!_stopped) {
                try {
                    // Each iteration begins with a fresh read transaction; tx is declared outside
                    // the loop so the finally blocks can complete it after an exception.
                    tx = _graphDB.beginTransaction(AccessMode.READ, DEFAULT_POLICIES);

                    boolean activePipelines = true;
                    // Monitoring runs in either monitor mode; its result only matters in
                    // monitor-only mode, where it decides whether the idle timeout is reset or
                    // checked.
                    if (_appParams.monitor || _appParams.monitorOnly) {
                        logger.debug("Performing pipeline monitoring on {}...", _databaseName);
                        activePipelines = PipelineMonitor.monitorPipelines(_placementWorker, _appParams.agentId,
                                _appParams.reapTimeout, _appParams.lockTimeout,
                                _appParams.maxCleanupRetries, _appParams.hideDebugInfo);
                    }

                    if (!_appParams.monitorOnly) {
                        // if locally retained pipeline work is all complete, grab a new set of containers
                        if ((pipelineHandle == null) || (pipelineHandle.getContainerCount() == 0)) {
                            // A handle is kept across iterations until its container count drops
                            // to zero, so new work is claimed only when there is no handle or the
                            // current one is drained; a null result means no work and leads to the
                            // idle sleep below.
                            pipelineHandle = _placementWorker.getPipelineWork(_appParams.agentId,
                                    _appParams.hostPreference, _previousPipelineHandle,
                                    _appParams.containerLimit, _appParams.filterSize);
                        }

                        if (pipelineHandle != null) {
                            setAgentActive();

                            // preprocess setup the pipeline
                            PipelineProcessor processor = new PipelineProcessor(_objyContext, 
                                    pipelineHandle, _appParams.workChunkLimit);
                            // Preprocessing runs inside the read transaction, and its task count
                            // and time are captured before processing changes them.
                            processor.preProcessPipeline();
                            long taskCount = processor.getTaskCount();
                            long preprocessTime = processor.getPreprocessTime();

                            // commit the read tx in order to start a new write tx
                            tx.commit();
                            // Processing needs write access, so the read transaction is committed
                            // first and replaced with a read-write transaction using
                            // PIPELINE_POLICIES.
                            tx = _graphDB.beginTransaction(AccessMode.READ_WRITE, PIPELINE_POLICIES);
                            processor.processPipeline();

                            // Task count read again after processing; only a non-zero count
                            // records timing statistics and keeps this handle as the previous
                            // handle for the next claim.
                            long problemTaskCount = processor.getTaskCount();
                            long processTime = processor.getProcessTime();
                            if (problemTaskCount > 0) {
                                logProcessingTime(preprocessTime, taskCount, processTime, problemTaskCount);
                                _previousPipelineHandle = pipelineHandle;
                            }
                            else {
                                _previousPipelineHandle = null;
                            }
                        }
                    }
                    else {
                        // In monitor-only mode the timeout is driven by the monitor result: active
                        // pipelines restart the idle clock, none let it run on toward
                        // -agentTimeout.
                        if (activePipelines) {
                            resetTimeout();
                        }
                        else {
                            checkTimeout();
                        }
                    }
                    // Commits whichever transaction is current: the read transaction when no work
                    // was processed, otherwise the read-write one.
                    tx.commit();
                } catch (SchemaRefreshRequiredException e) {
                    // A schema change ends the loop: the handle is cleared, the exit code is set
                    // to 250 and the break still runs the finally block below.
                    logger.error("Class schema model changes detected. Restarting the agent is required.");
                    if (pipelineHandle != null) {
                        pipelineHandle.clear();
                    }
                    _exitCode = SCHEMA_ISSUE_EXIT_CODE;
                    break;
                } catch (Exception objy) {
                    // Any other failure is logged and the loop continues with the next iteration;
                    // clearing the previous handle makes the next claim start without it.
                    logProcessingException(pipelineHandle, objy);
                    _previousPipelineHandle = null;
                }
                finally {
                    // Cleanup runs after every iteration, whether it succeeded or threw: task
                    // group data is cleared and any transaction left open by an exception is
                    // completed.
                    _objyContext.clearTaskGroupData();

                    if ((tx != null) && !tx.isComplete()) {
                        tx.complete();
                    }

                    // When the context says this handle should be profiled, statistics are
                    // reported under the agent's profile id: full stats with -profile, otherwise
                    // nulls to clear the stored profile, and the counters are reset afterward.
                    if (_objyContext.shouldProfile(pipelineHandle)) {
                        if (_appParams.profile) {
                            String taskStats = _objyContext.getDatabaseProfileStatistics();
                            if (_processTaskCount > 0) {
                                logger.info("Agent {} Database Stats:\t{}", _appParams.agentId, taskStats);
                            }
                            _placementWorker.reportProfilingStatistics(_appParams.agentId, _agentProfileId,
                                    taskStats, _objyContext.getTaskPerformanceStatistics(), getProcessingStatistics());
                        }
                        else {
                            // clear an existing profile
                            _placementWorker.reportProfilingStatistics(_appParams.agentId, _agentProfileId, null, null, null);
                        }
                        if (logger.isDebugEnabled() && (_processTaskCount > 0)) {
                            logger.debug("Agent {} Database Stats:\t{}", _appParams.agentId,
                                    _objyContext.getDatabaseProfileStatistics());
                        }
                        clearStatistics();
                    }

                    // A drained handle is reported as completed; a failure here is only logged
                    // because the monitor recovers such pipelines.
                    if ((pipelineHandle != null) && (pipelineHandle.getContainerCount() == 0)) {
                        try {
                            _placementWorker.completedPipelineWork(_appParams.agentId, pipelineHandle);
                        } catch(Exception complete) {
                            logger.error("Agent unable to mark pipeline task completed, monitor will recover : " + complete.getMessage());
                        }
                    }
                }

                // Only an iteration with no handle sleeps, so an agent with pending containers
                // loops again immediately.
                if (pipelineHandle == null) {
                    // nothing happened this time through the loop
                    if (!_appParams.monitorOnly) {
                        setAgentIdle();
                        logger.debug("No pipeline work done for {}, sleeping for {}ms...", _databaseName, _appParams.idleTime);
                    }
                    // Any exception from the sleep, such as an interrupt, stops the agent rather
                    // than retrying.
                    try {
                        if (!_stopped) {
                            Thread.sleep(_appParams.idleTime);
                        }
                    }
                    catch(Exception e) {
                        // could be thread.interrupt()
                        _stopped = true;
                    }
                }

                // User task classes are rechecked once per iteration; problems are logged and
                // never end the loop.
                if (_userTaskLoader != null) {
                    try {
                        _userTaskLoader.poll();
                    }
                    catch(Exception e) {
                        logger.warn("A problem occured while checking for user task classes in {}", _appParams.userTaskDirectory);
                        logger.warn("Cause : {}", e.toString());
                    }
                }
            }
        } catch (Exception e) {
            // An exception escaping the per-iteration handlers ends the loop; the exit code stays
            // at its current value.
            System.out.println("Unexpected exit from processing loop... check database connection.");
            e.printStackTrace();
        } finally {
            logger.info("Stopping SolneVia Pipeline Agent {}...", _appParams.agentId);

            // The transaction from the last iteration is completed before the database is closed.
            if (tx != null) {
                tx.complete();
            }

            if (_graphDB != null) {
                _graphDB.close();
            }
        }

        System.exit(_exitCode);
    }

    /**
     * Result is the runtime MXBean name, with ";" and the custom id appended when one is given;
     * for example, a name "1234@box" with -agentId agent0 gives "1234@box;agent0".
     */
    private static String configureAgentId(String agentId) {
        String agentIdentifierDefault = ManagementFactory.getRuntimeMXBean().getName();
        String result = agentIdentifierDefault;
        if (agentId != null) {
            result += ";" + agentId;
        }

        return result;
    }

    /**
     * Opens the graph, sets up the agent session and profile, loads profiling granularity and
     * starts the user task loader; returns false after printing the error when any step fails or
     * the session check rejects the worker.
     */
    private static boolean connectToGraph() {
        try {
            Map<String, String> props = null;
            // With only a property file, props stays null and GraphFactory.open takes everything
            // from that file and scope.
            if (_appParams.bootFilePath != null) {
                // boot file path and database name have been supplied, configure database properties accordingly
                props = new HashMap<String, String>();

                // The boot file path is split so its directory and file name fill the two
                // properties; for example, "/data/test.boot" gives directory "/data" and name
                // "test.boot".
                String bootDir = FileUtils.getFileDirectory(_appParams.bootFilePath);
                String bootFile = FileUtils.getFileName(_appParams.bootFilePath);
                props.put("IG.BootFilePath", bootDir);
                props.put("IG.DatabaseName", bootFile);

                // Override the session pool lock wait time and session wait time
                props.put("IG.SessionPool.ThreadBasedSessionPool.LockWaitTime", "0");
                props.put("IG.SessionPool.ThreadBasedSessionPool.SessionWaitTime", "-1");

                if (_appParams.configFile != null) {
                    props.put("IG.Placement.PreferenceRankFile", _appParams.configFile);
                }
                else {
                    logger.warn("Unable to find localhost preference rank file for pipeline agent.");
                }

                if (_appParams.sessionLogs) {
                    props.put("IG.Logging.EnableSessionLogging", "true");
                    props.put("IG.Logging.MainLogName", "ig-pl-agent-" + _appParams.agentId);
                }
            }

            // Opened before configureAgentSession, which begins transactions on this connection.
            _graphDB = (SolneVia) GraphFactory.open(_appParams.propertyScope, _appParams.graphPropFile, props);

            Session session = configureAgentSession();
            if (session == null) {
                // error message already shown in configureAgentSession
                return false;
            }

            // initialize if one of the chosen profile parameters has been configured
            PipelineProfileConfiguration profileConfig = new PipelineProfileConfiguration();
            // Profiling granularity is read only from a property file, under the
            // IG.Pipelining.Profiling scope; with a boot file alone the default configuration is
            // used.
            if (_appParams.graphPropFile != null) {
                GraphProperties props1 = 
                        GraphProperties.loadFromFile(_appParams.propertyScope, _appParams.graphPropFile, null);
                GraphProperties pipeliningProperties = 
                        props1.getScopedProperties("IG.Pipelining.Profiling");
                if (!pipeliningProperties.isEmpty()) {
                    String granularity = pipeliningProperties.getProperty("Granularity");
                    profileConfig.setLevel(granularity);
                }
            }

            _objyContext.initializePipelineStatistics(profileConfig);
            
            // The loader is polled once at startup so existing user task classes are available
            // before the first batch.
            if (_appParams.userTaskDirectory != null) {
                logger.debug("Creating monitor for user task directory {}", _appParams.userTaskDirectory);
                _userTaskLoader = new UserTaskClassLoader(_appParams.userTaskDirectory, session.getConnection());
                _userTaskLoader.poll();
            }
    
            return true;
        }
        catch(Exception e) {
            System.err.println("Error connecting to specified SolneVia database : ");
            System.err.println("\t" + e.getMessage());

            logger.error("Exception thrown:", e);
            if (e.getCause() != null) {
                logger.error("Caused by : {}", e.getCause().getMessage());
            }
        }

        return false;
    }

    /**
     * Exits the process directly for parse errors and missing connection options (status 1) and
     * for help (status 0), so main only continues with usable parameters.
     */
    private static void processArguments(String[] args) {
        _parsedCommand.setProgramName(TOOLNAME);
        _parsedCommand.setCaseSensitiveOptions(false);

        try {
            _parsedCommand.parse(args);
        }
        catch(Exception e) {
            System.err.println("Exception: " + e.getMessage());
            _parsedCommand.usage();
            System.exit(1);
        }

        // Three or more argument tokens are required; for example, "-properties test.properties"
        // is only two tokens and prints help and exits, while adding "-monitor" makes three.
        if ((args.length <= 2) || _appParams.help) {
            displayHelp();
            _parsedCommand.usage();
            System.exit(0);
        }

        // requires either a boot file or property file, verify one of these conditions exists
        if ((_appParams.graphPropFile == null) && (_appParams.bootFilePath == null)) {
            // Reached when neither connection option was given, since one of them is needed to
            // open the graph.
            System.err.println("A property file or direct boot file path must be specified");
            _parsedCommand.usage();
            System.exit(1);
        }

        // The filter size is only honoured with -vertexFilter; otherwise 0 is passed to
        // getPipelineWork.
        if (!_appParams.useFilter) {
            _appParams.filterSize = 0;
        }
    }

    /**
     * Called when a handle is available; logs only on the idle-to-active transition and always
     * restarts the idle timer.
     */
    private static void setAgentActive() {
        if (_idle) {
            logger.info("Pipeline tasks found... agent {} active", _appParams.agentId);
            _idle = false;
        }

        resetTimeout();
    }

    private static void resetTimeout() {
        _beginTime = 0;
    }

    /**
     * Logs only on the active-to-idle transition, then starts or checks the idle timer.
     */
    private static void setAgentIdle() {
        if (!_idle) {
            logger.info("No pipeline work found... agent {} idle", _appParams.agentId);
            _idle = true;
        }

        checkTimeout();
    }

    /**
     * Does nothing when agentTimeout is negative (NO_TIMEOUT is -1); otherwise the first call
     * starts the clock and later calls compare elapsed time, so with -agentTimeout 60000 and the
     * default 3000 ms idle sleep the agent stops after roughly twenty consecutive idle iterations.
     */
    private static void checkTimeout() {
        if (_appParams.agentTimeout >=0) {
            if (_beginTime == 0) {
                _beginTime = System.currentTimeMillis();
            }
            else {
                long timeElapsed = System.currentTimeMillis() - _beginTime;

                if (timeElapsed >= _appParams.agentTimeout) {
                    logger.info("{}: Elapsed idle time [{}] has exceeded timeout [{}]",
                            new Object[] {_appParams.agentId, timeElapsed, _appParams.agentTimeout});
                    _stopped = true;
                }
            }
        }
    }

    /**
     * Uses one transaction to read the federation name and the session's placement worker and
     * target manager, then a read-write transaction to persist this agent's profile, keeping its
     * id for later profiling reports.
     */
    private static Session configureAgentSession() {
        ObjectivityTransaction tx = null;
        try {
            tx = (ObjectivityTransaction) _graphDB.beginTransaction();
            Session session = Session.getCurrent();

            // grab the agent's database name
            _databaseName = session.getFD().getName();

            GraphSessionData sessionData = SolneVia.getSessionData(session);
            PBPWorker worker = (PBPWorker) sessionData.getPlacementWorker();
            TargetFinderImpl targetManager = (TargetFinderImpl) sessionData.getTargetManager();

            // create the profile object for this agent
            tx.commit();
            // The profile is written in its own read-write transaction because the first
            // transaction was opened with the default access mode.
            tx = (ObjectivityTransaction) _graphDB.beginTransaction(AccessMode.READ_WRITE);
            PipelineAgentProfile profile = new PipelineAgentProfile(_appParams.agentId);
            profile.persist();
            // This id is passed to every reportProfilingStatistics call in main.
            _agentProfileId = ObjectivityUtilities.getIdForObject(profile);
            tx.commit();

            // configure the session for this agent
            session.setIndexMode(3);
            session.setAllowUnregisterableTypes(true);

            // The context shares this session, so it must stay valid for the agent's life.
            _objyContext = new PBPTaskContext(session, _graphDB, targetManager, worker);

            // Only a non-null worker is kept; otherwise null is returned and connectToGraph
            // reports failure, with the finally block still completing the transaction.
            if (worker instanceof PBPWorker) {
                // save the pipeline worker used to monitor pipelines
                _placementWorker = worker;
            }
            else {
                System.err.println("Connected database configured with PBP Integrated Placement.");
                System.err.println("Using the correct version of placement is a requirement to support pipelining.");
                return null;
            }

            logger.info("Connected to " + _databaseName + "...");
            return session;
        }
        finally {
            if (tx != null) {
                tx.complete();
            }
        }
    }

    /**
     * Points JUL at the given file through the system property and re-reads the configuration; a
     * load failure is only warned about, leaving the prior configuration in place.
     */
    private static void configureLogging(String loggingProperties) {
        if (loggingProperties != null) {
            System.getProperties().setProperty("java.util.logging.config.file", loggingProperties);
            try {
                LogManager.getLogManager().readConfiguration();
            }
            catch(Exception e) {
                logger.warn("Unable to load the supplied logging properties : {}", e.getMessage());
            }
        }
    }

    /**
     * With a handle whose last processed pipeline is known, logs an error naming the pipeline and
     * container; otherwise logs at debug, formatting lock denials specially.
     */
    private static void logProcessingException(PipelineHandle pipelineHandle, Exception objy) {
        if (pipelineHandle != null) {
            if (pipelineHandle.getLastProcessedPipeline() != null) {
                logger.error("Failed processing pipeline work for pipeline [{}] on container [{}]",
                        ObjectivityUtilities.getOidFromLong(pipelineHandle.getPipelineId()).getString(),
                        pipelineHandle.getLastProcessedPipeline().getString(), (Object) objy);
            }
            else {
                if (!(objy instanceof LockNotGrantedException)) {
                    logger.debug("Processing failed with exception.", objy);
                }
                else {
                    LockNotGrantedException one = (LockNotGrantedException) objy;
                    logger.debug(ObjectivityUtilities.formatLockNotGrantedException(one));
                }
            }
        }
        else {
            if (!(objy instanceof LockNotGrantedException)) {
                logger.debug("Processing failed with exception.", objy);
            }
            else {
                LockNotGrantedException two = (LockNotGrantedException)objy;
                logger.debug(ObjectivityUtilities.formatLockNotGrantedException(two));
            }
        }

        // The stored message is reported once by getProcessingStatistics, which then clears it.
        if (!(objy instanceof ObjyRuntimeException)) {
            // keep the message of non-objy runtime exceptions for the processing statistics
            _storedEx = objy.getMessage();
        }
    }

    /**
     * Converts batch totals to per-task times, folds them into running averages weighted by
     * _processNo, and accumulates squared deviations for the standard deviation.
     */
    private static void logProcessingTime(long preProcessedTime, long preProcessedTaskCount, long processedTime, long processedTaskCount) {
		// A zero task count keeps the total rather than dividing by zero; the processed count is
		// always positive here because main calls this only when it is above zero.
		long preProcessedTimePerTask = (preProcessedTaskCount == 0) ? preProcessedTime : preProcessedTime / preProcessedTaskCount;
		long processedTimePerTask = (processedTime == 0) ? processedTime : processedTime / processedTaskCount;
		logger.debug("Preprocess Time per task (in ms): {} Process Time per task (in ms): {}", preProcessedTimePerTask, processedTimePerTask);
		// Running mean; for example, with _processNo 2, an average of 10 and a new value 16, the
		// result is (10*2+16)/3 = 12.
		_avePreProcessTime = (_avePreProcessTime * _processNo + preProcessedTimePerTask) / (_processNo + 1);
		if (_processNo > 0) {
			// Deviation uses whole seconds through long division; for example, a previous average
			// of 3000 ms and a new 5000 ms adds (3-5)^2 = 4. The first batch adds nothing, having
			// no prior average.
			_processResid += Math.pow(_aveProcessTime/1000 - processedTimePerTask/1000, 2);
		}
		// _processNo is incremented inside the divisor, so it counts the batch just added.
		_aveProcessTime = (_aveProcessTime * _processNo + processedTimePerTask) / (++_processNo);
		_processTaskCount += processedTaskCount;
	}

    /**
     * Builds a JSON map of averages, task and batch counts, an optional standard deviation and any
     * stored exception, then resets the counters, so each report covers only the period since the
     * previous one.
     */
    private static String getProcessingStatistics()
	{
		HashMap<String, Object> props = Maps.newHashMap();
		props.put(AVE_PREPROCESS_TIME, _avePreProcessTime);
		props.put(AVE_PROCESS_TIME, _aveProcessTime);
		// Standard deviation is reported only after two or more batches and when non-zero; for
		// example, a residual 4 over 2 batches gives sqrt(4/2), truncated to 1 second.
		if (_processNo > 1) {
            long residue = (long) ((_processResid == 0L) ? 0.0 : Math.sqrt(_processResid / _processNo));
            if (residue > 0) {
    			props.put(PROCESS_STD_DEV, residue);
            }
		}
		props.put(PROCESS_TASK_COUNT, _processTaskCount);
		props.put(CONTAINER_COUNT, _processNo);

		// check for stored exceptions
		if (_storedEx != null) {
			// The stored exception is sent with the time it was reported and cleared so it appears
			// only once.
			props.put(STORED_EXCEPTION, _storedEx);
			props.put(EXCEPTION_TIME, System.currentTimeMillis());
			_storedEx = null;
		}

		clearStatistics();

		return TaskUtils.getJsonStringForPropertyMap(props);
	}

    /**
     * Resets counts and the residual but not the two averages; with _processNo back at 0 the next
     * logProcessingTime call replaces each average with that batch's value.
     */
    private static void clearStatistics()
	{
		_objyContext.clearStatistics();
		_processTaskCount = 0;
		_processResid = 0;
		_processNo = 0;
	}

    /**
     * The examples use lowercase option names, which works because options are matched
     * case-insensitively.
     */
    private static void displayHelp() {
        System.out.println("\nDescription:");
        System.out.println("  Spawns a pipeline agent to process pipeline tasks and/or ");
        System.out.println("  monitor the pipelines in the background.");
        System.out.println("\nExamples:");
        System.out.println("  igpipelineagent -bootfile test.boot -monitor -idletime 5000");
        System.out.println("  igpipelineagent -bootfile test.boot -loggingProperties logging.properties \\");
        System.out.println("                  -properties test.properties");
        System.out.println("  igpipelineagent -properties test.properties -monitoronly");
        System.out.println("  igpipelineagent -properties test.properties -idletime 3000 \\");
        System.out.println("                  -hostpreference HOST -agentid agent0\n");
    }

    /**
     * Converts the -hostPreference value with the enum's exact constant names; any other spelling,
     * including lowercase, is rejected with a JCommander error listing HOST | ANY.
     */
    public static class StoragePreferenceConverter extends BaseConverter<StoragePreference> {
        public StoragePreferenceConverter(String optionName)
        {
            super(optionName);
        }

        @Override
        public StoragePreference convert(String value) {
            StoragePreference preference = StoragePreference.HOST;
            try {
                // valueOf is case-sensitive, so "host" fails while "HOST" succeeds.
                preference = StoragePreference.valueOf(value);
            }
            catch(Exception e) {
                throw new ParameterException(getErrorString(value, "HOST | ANY"));
            }
            return preference;
        }
    }
}
