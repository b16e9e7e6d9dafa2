/*
 * Runs a command-line agent that connects to one graph database and loops until stopped. Each pass
 * opens a read transaction, optionally monitors pipelines, and tries to claim pipeline work from
 * the PWP placement worker. Claimed work is processed in a fresh read-write transaction and is
 * always reported back as completed, even when processing fails. Arguments must be parsed first,
 * since the logging setup, the audit log and the connection all read the shared static parameters.
 * Most state lives in static fields set once at startup; only the idle flag and the last processed
 * pipeline id change from pass to pass.
 */
package com.solnevia.impl.plugins.pwp.pipelining;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.beust.jcommander.converters.BaseConverter;
import com.solnevia.AccessMode;
import com.solnevia.GraphFactory;
import com.solnevia.Transaction;
import com.solnevia.impl.SolneVia;
import com.solnevia.impl.ObjectivityTransaction;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.PlacementWorker;
import com.solnevia.impl.plugins.pwp.PWPWorker;
import com.solnevia.impl.plugins.pwp.config.StoragePreference;
import com.solnevia.impl.util.FileUtils;
import com.solnevia.impl.util.ObjectivityContext;
import com.solnevia.tools.impl.CommonToolMethods;
import com.objy.db.LockNotGrantedException;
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

public class PipelineAgent 
{    
	private static final String TOOLNAME = "igpipelineagent";
	private static final String TOOLDESCRIPTION = "Pipeline Agent";
	private static final Logger logger = LoggerFactory.getLogger(PipelineAgent.class);
	/**
	 * Audit lines carry only a 12-hour hh:mm:ss time, with no date, then the message; for example,
	 * 14:05:09 with agent id agent0 gives "[02:05:09] : Starting agent agent0".
	 */
	private static final MessageFormat auditEvent = new MessageFormat("[{0,date,hh:mm:ss}] : {1}\n");
    /**
     * Used by main after a SchemaRefreshRequiredException; every other exit from this class uses 0
     * or 1.
     */
    private static final int SCHEMA_ISSUE_EXIT_CODE = 250;
    private static final String DEFAULT_AUDIT_LOG = "igpipelineaudit.log";

    /**
     * Fields bound by JCommander to command-line options; each default applies when its option is
     * absent.
     */
    protected static class PipelineAgentParams 
    {
        @Parameter(names={"-bootfile"}, description="Path to the boot file for this graph database.")
        public String bootFilePath = null;
        
        @Parameter(names={"-properties"}, description="Path to the SolneVia properties file.")
        public String graphPropFile = null;
        
        @Parameter(names={"-propertyscope"}, description="SolneVia properties scope name.")
        public String propertyScope = null;
        
        /**
         * Sleep length after each pass that claimed no work, which includes every pass of a
         * monitor-only agent.
         */
        @Parameter(names={"-idletime"}, description="Agent idle timeout (ms) when no work is pending.")
        public int idleTime = 3000;
    	
        /**
         * Stays null when the option is not given, and main passes it unchanged to
         * getPipelineWork.
         */
        @Parameter(names={"-hostPreference"}, converter = StoragePreferenceConverter.class, description="Determines pipeline agent's processing host preference (HOST | ANY). If not set, agent operates in \"HostOnly\" mode.")
    	public StoragePreference hostPreference = null;
        
        /**
         * Defaults to the JVM runtime name. This id is passed to monitoring, recovery, work
         * claiming and completion calls, and it is written to the audit log.
         */
        @Parameter(names={"-agentid"}, description="Custom agent identifier (default uses pid@host).")
        public String agentId = ManagementFactory.getRuntimeMXBean().getName();
        
        @Parameter(names={"-loggingProperties"}, description="Provide non-default JUL logging properties.")
        public String loggingProps = null;
        
        @Parameter(names={"-auditLog"}, description="Preferred name of the audit log.")
        public String auditLog = DEFAULT_AUDIT_LOG;
        
        @Parameter(names={"-monitor"}, description="Start this agent as a pipeline monitor which will time out dead agents.")
        public boolean monitor = false;
        
        /**
         * Also turns on monitoring without -monitor, and stops the agent from claiming any work.
         */
        @Parameter(names={"-monitoronly"}, description="Start this agent as a pipeline monitor which will not process tasks.")
        public boolean monitorOnly = false;
        
        @Parameter(names={"-reaptimeout"}, description="[monitor] Timeout (ms) for recovering locked tasks due to failed agents.")
        public int reapTimeout = 60000;

        @Parameter(names={"-locktimeout"}, description="[monitor] Timeout (ms) for locking pipelines during monitoring.")
        public int lockTimeout = 0;
        
        /**
         * Only takes effect together with -monitor or -monitoronly, because recovery runs inside
         * the monitoring branch.
         */
        @Parameter(names={"-recovery"}, description="[monitor] Optional mode to double check for unprocessed tasks. Not recommended for normal use.")
        public boolean recoveryMode = false;
        
        @Parameter(names={"-sessionlogs"}, description="Capture Objectivity/DB session logs.", hidden=true)
        public boolean sessionLogs = false;

        // config file used to supply preference rank info
        @Parameter(names={"-configFile"}, description="File path for localhost preference rank file.", hidden=true)
        public String configFile = null;
        
        /**
         * Private, but JCommander sets it by reflection; processArguments reads it.
         */
        @Parameter(names={"-help", "--help"}, description="Display help.")
        private boolean help = false;
    };
    
    /**
     * The parser is bound to this single parameter object, so parsing fills _appParams in place.
     */
    private static PipelineAgentParams _appParams = new PipelineAgentParams();
    private static JCommander _parsedCommand = new JCommander(_appParams);
    
    private static SolneVia _graphDB = null;
    protected static FileWriter _auditLog = null;
    /**
     * Checked at the top of each loop pass; in this file only a failed or interrupted sleep sets
     * it.
     */
    private static volatile boolean _stopped = false;
    /**
     * Tracks the last logged state, so the active and idle messages are logged only when the state
     * changes.
     */
    private static boolean _idle = false;
    private static String _databaseName = null;
    private static ObjectivityContext _objyContext = null;
    /**
     * Oid of the last pipeline processed without error, passed to getPipelineWork on the next
     * claim; it is reset to 0 after any processing failure.
     */
    private static long _previousPipelineId = 0;
    private static PWPWorker _placementWorker = null;
    /**
     * Stays 0 unless a schema refresh ends the loop.
     */
    private static int _exitCode = 0;
    
	public static void main(String[] args)
    {
        Transaction tx = null;
        CommonToolMethods.printHeader(TOOLNAME, TOOLDESCRIPTION);
        
        // Order matters: the parsed parameters feed the logging setup, the audit log name and the
        // connection, and the audit log must exist before the first writeAuditEvent.
        processArguments(args);
        configureLogging(_appParams.loggingProps);
        
        createAuditLog(_appParams.auditLog);
        writeAuditEvent("Starting agent " + _appParams.agentId);

        // A failed open, or a database whose placement worker is not a PWPWorker, ends the agent
        // with exit code 1 before any loop pass.
        if(!connectToGraph()) {
        	System.out.println("Stopping SolneVia Pipeline Agent...");
        	System.exit(1);
        }
        
        // Starts in the idle state, so the first claimed task logs the switch to active.
        setAgentIdle();
        
        try
        {
            while(_stopped == false)
            {
                PipelineHandle taskHandle = null;
                try
                {
                    // Each pass starts with a read transaction for monitoring and claiming; it is
                    // replaced by a read-write one only once work is held.
                    tx = _graphDB.beginTransaction(AccessMode.READ);
                    
                    // monitor for dead pipelines...
                    if(_appParams.monitor || _appParams.monitorOnly)
                    {
                        logger.debug("Performing pipeline monitoring on {}...", _databaseName);
                        // Monitoring runs on every pass before any claim, using the configured
                        // reap and lock timeouts.
                        PipelineProcessor.monitorPipelines(_placementWorker, _appParams.agentId, _appParams.reapTimeout, _appParams.lockTimeout);
                        
                        if(_appParams.recoveryMode)
                        {
                            logger.debug("Performing additional pipeline recovery monitoring on {}...", _databaseName);
                            _placementWorker.recoverPipelines(_appParams.agentId, _appParams.lockTimeout);
                        }
                    }

                    // if this agent is just a monitor, skip processing...
                    if(!_appParams.monitorOnly)
                    {
                        // Returns null when no work is available; a null handle leads to the idle
                        // sleep below.
                        taskHandle = _placementWorker.getPipelineWork(_appParams.agentId, _appParams.hostPreference, _previousPipelineId);
                        if(taskHandle != null)
                        {
                            setAgentActive();
                            // The read transaction is committed before the read-write one begins,
                            // so pipeline processing runs in a separate transaction.
                            tx.commit();
                            tx = _graphDB.beginTransaction(AccessMode.READ_WRITE);

                            PipelineProcessor.processPipeline(_objyContext, taskHandle);

                            // Recorded only after processing returns without throwing, and
                            // committed together with that work.
                            _previousPipelineId = taskHandle.getPipelineOid();
                            tx.commit();
                        }
                    }
                    else
                    {
                        // A monitor-only pass commits here. A processing pass that found no work
                        // leaves its read transaction open, and the finally block completes it.
                        tx.commit();
                    }
                }
                catch(SchemaRefreshRequiredException rrEx)
                {
                    System.out.println("Class model changes detected, agent restarting...");
                    _exitCode = SCHEMA_ISSUE_EXIT_CODE;
                    break;
                }
                catch(Exception ex)
                {
                    // Any other failure is logged and the loop goes on; taskHandle is still null
                    // here if the failure came before a claim.
                    logProcessingException(taskHandle, ex);
                    _previousPipelineId = 0;
                }
                finally 
                {
                    // Completes whichever transaction is still open, whether the pass failed or
                    // ended without committing.
                    if(tx != null && !tx.isComplete())
                    {
                        tx.complete();
                    }
                    
                    // Claimed work is reported as completed even after a processing failure; if
                    // that report itself fails, only an error is logged.
                    if(taskHandle != null)
                    {
                        try
                        {
                            _placementWorker.completedPipelineWork(_appParams.agentId, taskHandle);
                        }
                        catch(Exception ex)
                        {
                            logger.error("Agent unable to mark pipeline task completed, monitor will recover : " + ex.getMessage());
                        }
                    }
                }
                
                // only go to sleep if there's no pipelines currently available
                if(taskHandle == null) 
                {
                    // if the agent is only acting as a monitor, it should not go to an idle state...
                    if(!_appParams.monitorOnly)
                    {
                        setAgentIdle();
                        logger.debug("No pipeline work done for {}, sleeping for {}ms...", _databaseName, _appParams.idleTime);
                    }
                    
                    try 
                    {
                        // Passes that did work loop again at once; only empty passes wait idleTime
                        // milliseconds, 3000 by default.
                        Thread.sleep(_appParams.idleTime);
                    }
                    catch(Exception ex)
                    {
                        // Setting the flag ends the loop at its next check instead of retrying the
                        // sleep.
                        _stopped = true;
                    }
                }
            }
        }
        catch(Exception ex) 
        {
            // Reached only when an exception escapes the per-pass handling, for example from the
            // inner finally block; shutdown then proceeds with the current exit code.
            System.out.println("Unexpected exit from processing loop... check database connection.");
            if(logger.isDebugEnabled())
            {
                ex.printStackTrace();
            }
        }
        finally
        {
            // Runs on every way out of the loop: it writes the stop entry, completes any open
            // transaction and closes the database before System.exit.
            System.out.println("Stopping SolneVia Pipeline Agent...");
            writeAuditEvent("Stopping agent " + _appParams.agentId);
            
            if(tx != null && !tx.isComplete())
            {
                tx.complete();
            }
            
            if(_graphDB != null) 
            {
                _graphDB.close();
            }
        }
        
        System.exit(_exitCode);
    }

	// helper methods...
	private static void writeAuditEvent(String message)
    {
        // Appends one formatted line and flushes at once, so each entry is pushed to the file as
        // it is written; write errors are only logged. createAuditLog must have run first.
        try
        {
            _auditLog.write(auditEvent.format(new Object[] {new Date(), message}));
            _auditLog.flush();
        }
        catch(IOException ex)
        {
            logger.error("Cannot write event to audit log : {}", ex.getMessage());
        }
    }
	
	/**
	 * Opens the file in append mode, so a restart adds to an existing log; if the file cannot be
	 * opened, the agent exits with code 1.
	 */
	private static void createAuditLog(String auditLogName) 
    {
        try
        {
        	_auditLog = new FileWriter(auditLogName, true);
        }
        catch(IOException ex)
        {
            System.out.println("Unable to create or append to audit log at " + auditLogName);
            System.exit(1);
        }
    }

    /**
     * Builds an override property map only when -bootfile is given, splitting that path into
     * directory and file name. Otherwise the map stays null and only the scope and property file
     * reach GraphFactory.open. Returns true only when configureAgentSession yields a session, and
     * false after printing any exception.
     */
    private static boolean connectToGraph()
	{
    	ObjectivityTransaction tx = null;
        
        try
        {
            Map properties = null;
            if(_appParams.bootFilePath != null)
            {
                properties = new HashMap();
                String pathToBoot = FileUtils.getFileDirectory(_appParams.bootFilePath);
                String bootFile = FileUtils.getFileName(_appParams.bootFilePath);
                properties.put("IG.BootFilePath", pathToBoot);
                properties.put("IG.DatabaseName", bootFile);

		    	// Like the session log settings, the preference rank file is only passed on the
		    	// boot-file path; without -configFile only a warning is logged.
		    	if (_appParams.configFile != null)
		    	{
		    		properties.put("IG.Placement.PreferenceRankFile", _appParams.configFile);
		    	}
		    	else
		    	{
		    		logger.warn("Unable to find localhost preference rank file for pipeline agent.");
		    	}
        
                if(_appParams.sessionLogs) {
                    properties.put("IG.Logging.EnableSessionLogging", "true");
                    // Session logs are named after the agent id, for example ig-pl-agent-agent0
                    // for -agentid agent0.
                    properties.put("IG.Logging.MainLogName", "ig-pl-agent-" + _appParams.agentId);
                }
            }
            
            _graphDB = (SolneVia) GraphFactory.open(_appParams.propertyScope, _appParams.graphPropFile, properties);
            Session objySession = configureAgentSession();
            return objySession != null ? true : false;
        }
        catch(Exception ex)
        {
        	System.err.println("Error connecting to specified SolneVia database : ");
        	System.err.println("\t" + ex.getMessage());
        	if(ex.getCause() != null)
        	{
        		logger.error("Caused by : {}", ex.getCause().getMessage());
        	}
        	return false;
        }
        finally
        {
        	if(tx != null)
        	{
        		tx.complete();
        	}
        }        
	}
	
	/**
	 * Option names are matched case-insensitively and may be abbreviated, so -boot selects
	 * -bootfile.
	 */
	private static void processArguments(String[] args)
	{
        _parsedCommand.setProgramName("igpipelineagent");
        _parsedCommand.setCaseSensitiveOptions(false);
        _parsedCommand.setAllowAbbreviatedOptions(true);

        try
        {
        	// Any parse error, including an invalid -hostPreference value rejected by
        	// StoragePreferenceConverter, prints usage and exits with code 1.
        	_parsedCommand.parse(args);
        }
        catch(Exception ex)
        {
            _parsedCommand.usage();
            System.exit(1);
        }        
        
        // Fewer than three raw arguments, or -help, print the help text and usage and exit with
        // code 0.
        if(args.length <= 2 || _appParams.help == true)
        {
            displayHelp();
            _parsedCommand.usage();
            System.exit(0);
        }
        
        // need to have one of these...
        if(_appParams.graphPropFile == null && _appParams.bootFilePath == null)
        {
        	System.err.println("A property file or direct boot file path must be specified");
            _parsedCommand.usage();
            System.exit(1);
        }        
	}
	
	/**
	 * Paired with setAgentIdle; each logs and flips _idle only when the state actually changes, so
	 * a busy or idle stretch produces one message.
	 */
	private static void setAgentActive()
	{
		if(_idle) 
		{
			logger.info("Pipeline tasks found... agent active");
			_idle = false;
		}
	}
	
	private static void setAgentIdle()
	{
		if(!_idle) 
		{
			logger.info("No pipeline work found... agent idle");
			_idle = true;
		}
	}
	
    /**
     * Only acts when -loggingProperties is given. It points the JUL config-file system property at
     * that file and rereads the configuration, which loads it; a load failure only logs a warning.
     */
    private static void configureLogging(String logPropertiesFile)
    {
        if(logPropertiesFile != null)
        {
            System.getProperties().setProperty("java.util.logging.config.file", logPropertiesFile);
            try
            {
                LogManager.getLogManager().readConfiguration();
            }
            catch(Exception ex)
            {
                logger.warn("Unable to load the supplied logging properties : {}", ex.getMessage());
            }
        }
    }

    /**
     * The handle is null when the failure came before work was claimed, and then both oids log as
     * null. Lock conflicts get an extra formatted detail line. Every message here is at debug
     * level, and stack traces print only when debug is on.
     */
    private static void logProcessingException(PipelineHandle handle, Exception e)
    {
        String pipelineOid = null;
        String targetOid = null;
        if(handle != null) {
            pipelineOid = ObjectivityUtilities.getOidFromLong(handle.getPipelineOid()).getStoreString();
            targetOid = ObjectivityUtilities.getOidFromLong(handle.getObjOid()).getStoreString();
        }
        logger.debug("Failed processing pipeline work for pipeline [{}] on container [{}]", pipelineOid, targetOid);
        logger.debug("Processing failed with : {}", e.getMessage());
        if(e instanceof LockNotGrantedException) 
        {
            LockNotGrantedException lnge = (LockNotGrantedException)e;
            logger.debug(ObjectivityUtilities.formatLockNotGrantedException(lnge));
        }
        
        
        if(logger.isDebugEnabled()) {
            e.printStackTrace();
        }
    }
    
    private static void displayHelp()
    {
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
     * Reads the federation name and placement worker inside a short transaction, then sets the
     * session options and builds the shared ObjectivityContext that processPipeline uses. Returns
     * null, leaving _placementWorker unset, when the worker is not a PWPWorker; connectToGraph
     * turns that into false.
     */
    private static Session configureAgentSession() 
    {
        ObjectivityTransaction tx = null;
        
        try 
        {
            tx = (ObjectivityTransaction) _graphDB.beginTransaction();
            Session session = Session.getCurrent();
            _databaseName = session.getFD().getName();
            PlacementWorker worker = SolneVia.getSessionData(session).getPlacementWorker();
            tx.commit();
            
            session.setIndexMode(3);
            session.setAllowUnregisterableTypes(true);
            _objyContext = new ObjectivityContext(session);
            
            if(!(worker instanceof PWPWorker))
            {
                System.err.println("Connected database configured with PWP Integrated Placement.");
                System.err.println("Integrated Placement is a requirement to support pipelining.");
                return null;
            }
            
            _placementWorker = (PWPWorker)(worker);
            System.out.println("Connected to " + _databaseName + "...");
            return session;
        }
        finally 
        {
            if(tx != null)
            {
                tx.complete();
            }
        }  
    }
    
    /**
     * Converts string-based agent preferences to {@link StoragePreference} enum objects.
     */
    public static class StoragePreferenceConverter extends BaseConverter<StoragePreference> 
    {
        public StoragePreferenceConverter(String optionName) {
            super(optionName);
        }

        @Override
        public StoragePreference convert(String value) 
        {
            // Values are matched exactly against the StoragePreference constant names, so
            // lowercase host is rejected. Any unmatched text throws a ParameterException listing
            // HOST | ANY, and processArguments turns that into usage and exit code 1.
            StoragePreference preference = StoragePreference.HOST;
            try
            {
                preference = StoragePreference.valueOf(value);
            }
            catch(Exception ex)
            {
                throw new ParameterException(getErrorString(value, "HOST | ANY"));
            }
            
            return preference;
        }
    }
}
