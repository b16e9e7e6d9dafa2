package com.solnevia.impl.plugins.adp;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.solnevia.GraphFactory;
import com.solnevia.impl.SolneVia;
import com.solnevia.impl.util.FileUtils;
import com.solnevia.tools.impl.CommonToolMethods;
import com.objy.db.app.Connection;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.LogManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command-line tool that opens the graph with the placement upgrade option forced on, applying the
 * properties file's configuration, and then closes it.
 */
public class UpdateConfiguration
{
    /** An slf4j logger for this class. */
    private static final Logger logger = LoggerFactory.getLogger(UpdateConfiguration.class);
    
    private static final String TOOLNAME = "igupdateconfiguration";
    private static final String TOOLDESCRIPTION = "Update Configuration Utility";

    protected static class UpdateConfigurationParams
    {
        @Parameter(names = "-properties", required = true, description = "SolneVia properties file")
        public String graphPropFile = null;
        
        @Parameter(names = "-bootfile", description = "Target SolneVia instance .boot file")
        public String bootFilePath = null;
        
        @Parameter(names = "-propertyscope", description = "SolneVia properties scope name")
        public String propertyScope = null;
        
        @Parameter(names = "-loggingProperties", hidden = true, description = "Provide non-default JUL logging properties")
        public String loggingProps = null;
        
        @Parameter(names = "-sessionlogs", hidden = true, description = "Capture Objectivity/DB session logs")
        public boolean sessionLogs = false;
    }

    private static UpdateConfigurationParams _appParams = new UpdateConfigurationParams();
    /**
     * Used only for the program name and usage output; parsing fills _appParams through a separate
     * JCommander.
     */
    private static JCommander _parsedCommand = new JCommander(_appParams);
    
    private static SolneVia _graphDB = null;

    /**
     * Open the graph with the supplied properties and force a placement
     * configuration update, exiting with status 1 on failure.
     * 
     * @param args  the incoming command args
     */
    @SuppressWarnings("unchecked")
    public static void main(String [] args)
    {
        // Header information
        CommonToolMethods.printHeader(TOOLNAME, TOOLDESCRIPTION);
        
        // Process the command line parameters
        processArguments(args);
        
        // Config logging if necessary
        configureLogging(_appParams.loggingProps);
        
        // Exit status 1 signals failure; on success main returns normally.
        if(connectToGraph() == false)
        {
            System.out.println("Configuration update failed, no changes committed");
            System.exit(1);
        }
                                  
        System.out.println("Configuration update succeeded, changes committed");
    }

    /**
     * Open the SolneVia target with the upgrade option based on the settings of the parameters.
     * 
     * @return true if the graph was opened successfully, false otherwise
     */
    @SuppressWarnings("unchecked")
    private static boolean connectToGraph()
    {
        try
        {
            if(_appParams.sessionLogs)
            {
                // Set some Objy logging options
                Connection.setLoggingOptions(31, true, true, ".", "ig-upgrade-configuration.log");
            }
            
            // A raw Map, hence the unchecked suppression.
            Map options = new HashMap();
            
            // Get our Boot file and path
            if(_appParams.bootFilePath != null)
            {
                // Get the boot file path
                String bootPath = FileUtils.getFileDirectory(_appParams.bootFilePath);
                // The boot file path is split. Its directory becomes IG.BootFilePath and its file
                // name becomes IG.DatabaseName.
                String bootName = FileUtils.getFileName(_appParams.bootFilePath);
                
                // Set the boot file path into the options
                options.put("IG.BootFilePath", bootPath);
                options.put("IG.DatabaseName", bootName);
            }
            
            // Force the upgrade option
            options.put("IG.Placement.Upgrade", "true");
                        
            // Connect to our graph
            _graphDB = (SolneVia) GraphFactory.open(_appParams.propertyScope, _appParams.graphPropFile, options);
        }
        catch(Exception e)
        {
            // Only the messages are printed; no stack trace is shown.
            System.err.println("Error upgrading database configuration : ");
            System.err.println("\t" + e.getMessage());
            if(e.getCause() != null)
            {
                logger.error("Caused by : {}", e.getCause().getMessage());
            }
            return false;
        }
        finally
        {
            // Runs on both success and failure; _graphDB stays null if open threw.
            if(_graphDB != null)
            {
                _graphDB.close();
            }
        }
        
        return true;
    }
    
    /**
     * Process the command line arguments into the provided params class
     * 
     * @param args the command line arguments
     */
    private static void processArguments(String[] args)
    {
        // Correct program name
        _parsedCommand.setProgramName(TOOLNAME);

        // Parse the actual arguments
        try
        {
            // Any parse error prints usage and exits with status 1.
            new JCommander(_appParams, args);
        }
        catch (Exception e)
        {
            // Invalid arguments
            _parsedCommand.usage();
            System.exit(1);
        }
        
        // Quick check to ensure a property file was supplied
        if(_appParams.graphPropFile == null)
        {
            System.err.println("A property file containing new configuration is required");
            _parsedCommand.usage();
            System.exit(1);
        }
    }
    
    private static void configureLogging(String loggingPropsFile)
    {
        // Configure the JUL logging if a logging properties file was provided
        if (loggingPropsFile != null)
        {
            // The property must be set before readConfiguration, which reads the file it names.
            System.getProperties().setProperty("java.util.logging.config.file", loggingPropsFile);
            try
            {
                LogManager.getLogManager().readConfiguration();
            }
            catch (Exception e)
            {
                // A bad logging file only produces a warning; the current logging setup stays.
                logger.warn("Unable to load the supplied logging properties : {}", e.getMessage());
            }
        }
    }
}
