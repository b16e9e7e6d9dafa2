package com.solnevia.impl.plugins.adp.pipelining;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.beust.jcommander.converters.BaseConverter;
import com.solnevia.GraphFactory;
import com.solnevia.impl.GraphSessionData;
import com.solnevia.impl.SolneVia;
import com.solnevia.impl.ObjectivityTransaction;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.adp.ADPWorker;
import com.solnevia.impl.plugins.adp.PipelineContainerHandle;
import com.solnevia.impl.plugins.adp.config.StoragePreference;
import com.solnevia.impl.util.FileUtils;
import com.solnevia.tools.impl.CommonToolMethods;
import com.objy.db.app.Connection;
import com.objy.db.app.Session;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.LogManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the processing logic for pipeline agents, which are only 
 * applicable for databases that are utilizing the pipelining logic provided by
 * the extended ADP placement policy.  Pipeline agents are processes that connect
 * to a database and execute deferred tasks that need to be performed to complete
 * work started by the applications.
 */
public class PipelineAgent
{
    /**
     * TOOLNAME represents the name of this tool.
     */
    private static final String TOOLNAME = "igpipelineagent";

    /**
     * TOOLDESCRIPTION is a short description of this tool.
     */
    private static final String TOOLDESCRIPTION = "Pipeline Agent";

    /**
     * The logger for this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(PipelineAgent.class);

    /**
     * Produces lines such as "[09:05:03] : Starting agent 1234@host". Only the time of day is
     * written, with no date.
     */
    private static final MessageFormat auditEvent = new MessageFormat("[{0,date,hh:mm:ss}] : {1}\n"); 
    
    // Exit code used when class model changes require the agent to be restarted
    // in order to pick up the refreshed class model information.
    private static final int SCHEMA_ISSUE_EXIT_CODE = 250;
    
    private static final String DEFAULT_AUDIT_LOG="igpipelineaudit.log";

    /**
     * PipelineAgentParams is a helper class for the command-line processing facility.
     * It is protected since it is only used by this class.
     */
    protected static class PipelineAgentParams
    {
        /**
         * -bootfile <file>.
         */
        @Parameter(names = "-bootfile", description = "Target SolneVia instance .boot file")
        public String bootFilePath = null;

        /**
         * -properties <file>.
         */
        @Parameter(names = "-properties", description = "SolneVia properties file")
        public String graphPropFile = null;

        /**
         * -propertyscope <name>.
         */
        @Parameter(names = "-propertyscope", description = "SolneVia properties scope name")
        public String propertyScope = null;

        /**
         * -idletime <time> the amount of time until an idle agent checks for
         * more work (default of 3000)
         */
        @Parameter(names = "-idletime", description = "Agent idle timeout (ms) when no work is pending")
        public int idleTime = 3000;

        /**
         * -hostPreference when installed that determines an agents
         * preferred host(s) to process work.
         */
        @Parameter(names = "-hostPreference", converter = PipelineAgent.StoragePreferenceConverter.class, description = "When set, determines agents processing host preference (HOST | ZONE | ANY). If not set, agent operates in \"HostOnly\" mode")
        public StoragePreference hostPreference = null;
        
        /**
         *  When present, provides a customer identifier for the agent.  If the value
         *  is not otherwise provided, the pid@hostname will be used as the agent ID.
         */
        @Parameter(names = "-agentid", description = "Customer agent identifier (default uses pid@host)")
        public String agentId = ManagementFactory.getRuntimeMXBean().getName();
        
        /**
         * When present, the agent will use the specified JUL logging properties file to configure all logging.
         */
        @Parameter(names = "-loggingProperties", description = "Provide non-default JUL logging properties")
        public String loggingProps = null;
        
        /**
         * When present, the agent will write to the specified audit log.
         * 
         */
        @Parameter(names = "-auditLog", description="Provide non-default JUL logging properties")
        public String auditLog = DEFAULT_AUDIT_LOG;
        
        /**
         * When present, this agent also performs pipeline monitoring.
         */
        @Parameter(names = "-monitor", description = "Starts this agent as a pipeline monitor (times out dead agents)")
        public boolean monitor = false;
        
        /**
         * When present, this agent will only perform pipeline monitoring and will not
         * participate in processing tasks.
         */
        @Parameter(names = "-monitoronly", description = "Starts this agent as a pipeline monitor that will not process tasks")
        public boolean monitorOnly = false;
        
        /**
         * Timeout used by monitors for reaping processing units from failed agents.
         */
        @Parameter(names = "-reaptimeout", description = "[monitor] Timeout (ms) for reaping processing units from failed agents")
        public int reapTimeout = 60000;
        
        /**
         * Timeout used by monitors for locking pipelines during monitoring.
         */
        @Parameter(names = "-locktimeout", description = "[monitor] Timeout (ms) for locking pipelines during monitoring")
        public int lockTimeout = -1;
        
        /**
         * When true, will set the Objectivity session logging options.
         */
        @Parameter(names = "-sessionlogs", hidden=true, description = "Capture Objectivity/DB session logs")
        public boolean sessionLogs = false;
        
    }

    /**
     * The command-line parameters of the application.
     */
    private static PipelineAgentParams _appParams = new PipelineAgentParams();

    /**
     * Helper for the JCommander class which processes command-line
     * options/switches.
     */
    private static JCommander _parsedCommand = new JCommander(_appParams);

    /**
     * Holds the handle of the connected SolneVia instance.
     */
    private static SolneVia _graphDB = null;
    
    /**
     * Used to write audit events from this agent for deep monitoring.
     */
    protected static FileWriter _auditLog = null;

    /**
     * Volatile so a write from any thread is seen by the loop condition in main. It is set when a
     * sleep is interrupted.
     */
    private static volatile boolean _stopped = false;
    /**
     * Starts false so the first setAgentIdle call in main logs the idle state once.
     */
    private static boolean _idle = false;
    private static String _databaseName = null;
    private static Session _agentSession = null;
    /**
     * 0 means no previous pipeline. It is reset to 0 after a failure so the failing pipeline is
     * not requested again first.
     */
    private static long _previousPipelineId = 0;
    private static GraphSessionData _sessionData = null;
    /**
     * Stays 0 unless a class model change ends the loop with SCHEMA_ISSUE_EXIT_CODE.
     */
    private static int _exitCode = 0;

    /**
     * Main method for the pipeline agent tool.
     *
     * @param args
     *            command line arguments
     */
    public static void main(String[] args)
    {
        // Any argument error exits with code 1 here, before logging or the audit log is set up.
        processArguments(args);
        configureLogging(_appParams.loggingProps);
        
        // Don't open the log until command-line and logging properties are taken care of
        createAuditLog(_appParams.auditLog);
        
        CommonToolMethods.printHeader(TOOLNAME, TOOLDESCRIPTION);

        // writeAuditEvent depends on createAuditLog having opened _auditLog first.
        writeAuditEvent("Starting agent " + _appParams.agentId);

        if (!connectToGraph())
        {
            System.out.println("Stopping SolneVia Pipeline Agent...");
            // The processing loop and its cleanup are never reached on a failed connection, so no
            // session is aborted here.
            System.exit(1);
        }

        // We always start out thinking we're idle when we haven't taken any pipeline work
        setAgentIdle();

        // The agent loop is pretty simple.  Ask for some work, if we get some, do it and repeat.  If
        // we don't currently have work, wait for the specified number of milliseconds before trying
        // again.
        //
        // Processing errors are logged and the agent moves on with its work.
        try
        {
            while (!_stopped)
            {
                // We begin a new transaction at the top of each iteration so that any updates made to the 
                // target or worker objects will be persisted. 
                _agentSession.begin();
                
                // connectToGraph has already confirmed this is an ADPWorker, so the cast holds.
                ADPWorker worker = (ADPWorker)_sessionData.getPlacementWorker();
                
                // Agents configured as monitors perform pipeline monitoring before any processing.
                if (_appParams.monitor || _appParams.monitorOnly)
                {
                    logger.debug("Performing pipeline monitoring on {}...", _databaseName);
                    PipelineProcessor.monitorPipelines(worker, _appParams.agentId, _appParams.reapTimeout, _appParams.lockTimeout);
                }
                
                // If the agent is a monitor only, we don't need to step beyond here
                if (_appParams.monitorOnly)
                {
                    try
                    {
                        // A monitor-only agent never fetches pipeline work. It only sleeps between
                        // monitoring passes.
                        Thread.sleep(_appParams.idleTime);
                    }
                    catch(Exception ex)
                    {
                        // An interrupted sleep ends the loop, and the agent shuts down through the
                        // finally block below.
                        _stopped = true;
                    }
                }
                else 
                {
                    // Get pipeline work based on the requesting processing agent's preferences
                    PipelineContainerHandle currentPipelineHandle = null;
                    try 
                    {
                        // The previous pipeline is passed so the worker can prefer it again after
                        // a successful pass.
                        currentPipelineHandle = worker.getPipelineWork(_appParams.agentId, _appParams.hostPreference, _previousPipelineId);
                        if (currentPipelineHandle != null)
                        {
                            // Flip the agent back to active whenever work is found
                            setAgentActive();
                            
                            // All tasks from this pipeline run in the one transaction begun at the
                            // top of the loop.
                            PipelineProcessor.processPipeline(_agentSession, currentPipelineHandle);
                            
                            // If some processing happened, save the pipeline to try again next time
                            _previousPipelineId = currentPipelineHandle.getPipelineOid();
                            
                            // The pipeline agent commits one time for the submitted updates.
                            _agentSession.commit();
                        }
                    }
                    catch(SchemaRefreshRequiredException e)
                    {
                        System.out.println("Class model changes detected, agent restarting...");
                        _exitCode = SCHEMA_ISSUE_EXIT_CODE;
                        // The inner finally still runs before the loop exits, aborting the
                        // transaction and releasing the pipeline.
                        break;
                    }
                    catch(Exception ex)
                    {
                        logProcessingException(currentPipelineHandle, ex);
                        // One failed pipeline does not stop the agent. The loop continues with no
                        // pipeline preference.
                        _previousPipelineId = 0;
                    }
                    finally 
                    {
                        // If we get here with an active transaction, then some problem occurred and we don't
                        // want to keep any results locked, so we abort before cleaning up the agent allocation.
                        if (_agentSession.isOpen())
                            _agentSession.abort();
                        
                        // Only a pipeline actually handed to this agent is released, whether
                        // processing succeeded or failed.
                        if (currentPipelineHandle != null)
                        {
                            try
                            {
                                // Runs after commit or abort, so no transaction is open here.
                                worker.completedPipelineWork(_appParams.agentId, currentPipelineHandle);
                            }
                            catch(Exception e2)
                            {
                                // We log and move on; monitors are expected to recover the pipeline.
                                logger.error("Agent unable to mark pipeline task completed, monitor will recover : " + e2.getMessage());
                            }
                        }
                    }
                    
                    // When no work was found, mark the agent idle and sleep before scanning again
                    if (currentPipelineHandle == null)
                    {
                        // Only reached when getPipelineWork returned null or threw before
                        // returning a handle.
                        setAgentIdle();
                        
                        logger.debug("No pipeline work done for {}, sleeping for {}ms...", _databaseName, _appParams.idleTime);

                        try
                        {
                            Thread.sleep(_appParams.idleTime);
                        }
                        catch(Exception ex)
                        {
                            _stopped = true;
                        }
                    }                
                }
            }
        }
        catch(Exception e)
        {
            // Any exception that escapes the inner handlers, such as one from begin() or from
            // monitoring, ends the agent.
            System.out.println("Unexpected exit from processing loop... check database connection.");
            if (logger.isDebugEnabled())
            {
                e.printStackTrace();
            }
        }
        finally
        {
            System.out.println("Stopping SolneVia Pipeline Agent...");
            writeAuditEvent("Stopping agent " + _appParams.agentId);
            
            // Aborts any transaction still open after a break or exception, before the graph is
            // closed.
            if (_agentSession.isOpen())
                _agentSession.abort();
            if (_graphDB != null)
                _graphDB.close();
        }
        
        // 250 tells the caller that a class model change requires a restart. Other exits through
        // the loop use 0.
        System.exit(_exitCode);
    }

    /** Writes a message to the audit log.
     * 
     * @param event The event that occurred.
     */
    private static void writeAuditEvent(String event)
    {
        try
        {
            // Writes a formatted event message to the audit log.  The 
            // message should be pretty concise, as this log can grow quickly.
            _auditLog.write(auditEvent.format(new Object [] {new Date(), event}));
            // Flushed after each event so entries are on disk even if the process ends through
            // System.exit.
            _auditLog.flush();
        }
        catch(IOException ex)
        {
            logger.error("Cannot write event to audit log : {}", ex.getMessage());
        }
    }

    /** Creates the audit log for this agent.
     * 
     * 
     * @param fileName The name of the audit log.
     */
    private static void createAuditLog(String fileName)
    {
        // Open the selected audit log in append mode so that it can be used for 
        // extended operation.
        try
        {
            // Failure to open the audit log is fatal, because every later writeAuditEvent writes
            // to this writer.
            _auditLog = new FileWriter(fileName, true);
        }
        catch (IOException ex)
        {
            System.out.println("Unable to create or append to audit log at " + fileName);
            System.exit(1);
        }
    }

    /** Connects to the SolneVia database.
     * 
     * @return True if the database was successfully connected to, otherwise false.
     */
    private static boolean connectToGraph()
    {
        ObjectivityTransaction tx = null;
        
        try
        {
        	if (_appParams.sessionLogs)
        	{
	            Connection.setLoggingOptions(
	            		31,
	            		true,
	            		true,
	            		".",
	            		"ig-pl-agent-" + _appParams.agentId + ".log");
        	}
            
            // The boot file and database are provided together from the command line on start-up
            Map<String, String> properties = null;
            if (_appParams.bootFilePath != null)
            {
                // Without a boot file, properties stays null and the graph is opened from the
                // property file and scope alone.
                properties = new HashMap<String, String>();
                String sPath = FileUtils.getFileDirectory(_appParams.bootFilePath);
                String sName = FileUtils.getFileName(_appParams.bootFilePath);
                // The boot file path is split into its directory and file name for the two graph
                // properties.
                properties.put("IG.BootFilePath", sPath);
                properties.put("IG.DatabaseName", sName);
            }
            
            _graphDB = (SolneVia) GraphFactory.open(_appParams.propertyScope, 
            		_appParams.graphPropFile, 
            		properties);
            
            // Acquire a session, and store the GraphSessionData for later
            tx = (ObjectivityTransaction)_graphDB.beginTransaction();
            
            // Retrieve attributes from default session and create new Session 
            // that is scoped by this pipeline agent to permit multiple agents.
            Session defaultSession = Session.getCurrent();
            // The agent session copies the cache sizing of the default session.
            int basePages = defaultSession.getCacheInitialPages();
            int maxPages = defaultSession.getCacheMaximumPages();
                        
            // The default-session transaction is only needed to read the cache sizes. The agent
            // session opens its own transactions.
            tx.commit();
            
            // Create new session with defaults inherited from graph constructor and agent identity
            _agentSession = new Session(basePages, maxPages, _appParams.agentId);
            // The session is named by agentId, which lets several agents share one database.
            _sessionData = _graphDB.getOrCreateSessionData(_agentSession);
            
            // No point processing pipeline tasks if the database in question wasn't configured with the extended placement worker
            if (!(_sessionData.getPlacementWorker() instanceof ADPWorker))
            {
                // Returning false makes main exit with code 1.
                System.err.println("Connected database not configured with ADP Distributed Placement.");
                System.err.println("Distributed Placement is a requirement to support pipelining.");
                return false;
            }

            _agentSession.begin();
            // The database name is read in a short transaction on the agent session and used only
            // for messages.
            _databaseName = _agentSession.getFD().getName();
            System.out.println("Connected to " + _databaseName + "...");
            _agentSession.commit();
            
            // Pipeline agents operate in explicit object creation mode
            ObjectivityUtilities.setSessionMode(_agentSession, 0, 2, 0);

            return true;
        }
        catch(Exception ex)
        {
            System.err.println("Error connecting to specified SolneVia database : ");
            System.err.println("\t" + ex.getMessage());
            if (ex.getCause() != null)
            {
                logger.error("Caused by : {}", ex.getCause().getMessage());
            }
        }
        finally
        {
            if (tx != null)
                tx.complete();
        }
        
        // If we get here, then connecting to the database failed
        return false;
    }

    /**
     * Read command-line arguments and find target file.
     *
     * @param args
     *            arguments
     */
    private static void processArguments(String[] args)
    {
        // Set _parsedCommand program name.
        _parsedCommand.setProgramName("igPipelineAgent");

        try
        {
            // Parses into _appParams, the same object _parsedCommand is bound to. _parsedCommand
            // is used here only to print usage.
            new JCommander(_appParams, args);
        }
        catch(Exception ex)
        {
            _parsedCommand.usage();
            System.exit(1);
        }
        
        // If neither a graph property file nor a boot file is present, we have an issue
        if ((_appParams.graphPropFile == null) && (_appParams.bootFilePath == null)) 
        {
            // Either file is enough. When both are given, both are passed to GraphFactory.open.
            System.err.println("A property file or direct boot file path must be specified");
            _parsedCommand.usage();
            System.exit(1);
        }
    }
    
    /**
     * Logs only on the idle-to-active change, not on every pipeline found.
     */
    private static void setAgentActive()
    {
        // If we were previously idle, log our change in operational state
        if (_idle)
        {
            logger.info("Pipeline tasks found... agent active");
            _idle = false;
        }
    }
    
    /**
     * Logs only on the active-to-idle change, so an idle agent does not repeat the message every
     * sleep.
     */
    private static void setAgentIdle()
    {
        // If we were previously active, log our change in operational state
        if (!_idle)
        {
            logger.info("No pipeline work found... agent idle");
            _idle = true;
        }
    }

    private static void configureLogging(String loggingPropFilePath)
    {
        // When supplied on the command-line, JUL logging will be directed
        // to the specified properties file.
        if (loggingPropFilePath != null)
        {
            // LogManager.readConfiguration() reads the file named by this system property, so the
            // property must be set first.
            System.getProperties().setProperty("java.util.logging.config.file", loggingPropFilePath);
            try 
            {
                LogManager.getLogManager().readConfiguration();
            }
            catch(Exception ex)
            {
                // A bad file only produces a warning, and the agent keeps its existing logging
                // setup.
                logger.warn("Unable to load the supplied logging properties : {}", ex.getMessage());
            }
        }
    }

    /**
     * The handle is null when getPipelineWork itself threw, and then both IDs are logged as null.
     */
    private static void logProcessingException(PipelineContainerHandle currentPipelineHdl, Exception e)
    {
        String pipelineId = null;
        String containerId = null;
        if (currentPipelineHdl != null)
        {
            pipelineId = ObjectivityUtilities.getOidFromLong(currentPipelineHdl.getPipelineOid()).getStoreString();
            containerId = ObjectivityUtilities.getOidFromLong(currentPipelineHdl.getContainerOid()).getStoreString();
        }
        logger.debug("Failed processing pipeline work for pipeline [{}] on container [{}]", pipelineId, containerId);
        
        // We do this in two calls to keep the size of the individual logging call small
        logger.debug("Processing failed with : {}", e.getMessage());
        // The stack trace goes to standard error and only when debug logging is on.
        if (logger.isDebugEnabled())
        {
            e.printStackTrace();
        }
    }
    
    /**
     * StoragePreferenceConverter converts the hostPreference parameter to a valid value.
     * Allowed values are HOST, ZONE, or ANY.
     *
     */
    public static class StoragePreferenceConverter extends BaseConverter<StoragePreference>
    {
        public StoragePreferenceConverter(String optionName)
        {
            super(optionName);
        }

        @Override
        public StoragePreference convert(String value)
        {
            StoragePreference retVal = StoragePreference.HOST;

            try
            {
                // valueOf is case-sensitive and needs the exact constant name, such as "HOST". Any
                // failure, including a null value, becomes a ParameterException.
                retVal = StoragePreference.valueOf(value);
            }
            catch (Exception e)
            {
                throw new ParameterException(getErrorString(value, "HOST | ZONE | ANY"));
            }

            // The HOST default is never returned on failure, because a failed conversion throws
            // instead.
            return retVal;
        }
    }
}
