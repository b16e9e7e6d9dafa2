/*
 * Command-line tool that applies a new placement configuration by opening the graph once with the
 * placement upgrade flag set, then closing it. main prints a header and parses and checks the
 * arguments, exiting on bad input, on a help request or when no properties file is given. It then
 * sets up JUL logging if asked, and exits with status 1 if the open fails. The parsed parameters
 * and the opened graph live in static fields shared by these steps, so processArguments must run
 * before anything reads _appParams.
 */
package com.solnevia.impl.plugins.pwp;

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

public class UpdateConfiguration
{
    private static final Logger logger = LoggerFactory.getLogger(UpdateConfiguration.class);
    private static final String TOOLNAME = "igupdateconfiguration";
    private static final String TOOLDESCRIPTION = "Update Configuration Utility";

    /**
     * JCommander fills these fields from the command line; any option not given keeps its null or
     * false default.
     */
    protected static class UpdateConfigurationParams
    {
        @Parameter(names = "-properties", description = "Path to the SolneVia properties file.")
        public String graphPropFile = null;

        @Parameter(names = "-bootfile", description = "Path to the boot file for this SolneVia database.")
        public String bootFilePath = null;

        @Parameter(names = "-propertyscope", description = "SolneVia properties scope name.")
        public String propertyScope = null;

        /**
         * Hidden options are accepted but left out of the usage text.
         */
        @Parameter(names = "-loggingProperties", hidden = true, description = "Provide non-default JUL logging properties.")
        public String loggingProps = null;

        @Parameter(names = "-sessionlogs", hidden = true, description = "Capture Objectivity/DB session logs.")
        public boolean sessionLogs = false;

        @Parameter(names =
        { "-help", "--help" }, description = "Display help.")
        private boolean help = false;
    }

    /**
     * The JCommander instance is bound to this single params object, so parse writes straight into
     * it.
     */
    private static UpdateConfigurationParams _appParams = new UpdateConfigurationParams();
    private static JCommander _parsedCommand = new JCommander(_appParams);
    private static SolneVia _graphDB = null;

    public static void main(String[] args)
    {
        CommonToolMethods.printHeader(TOOLNAME, TOOLDESCRIPTION);

        processArguments(args);
        configureLogging(_appParams.loggingProps);

        // A false result means the open threw. Exit status 1 reports the failure to the calling
        // shell, while success returns normally with status 0.
        if (!connectToGraph())
        {
            System.out.println("Configuration update failed, no changes committed");
            System.exit(1);
        }
        else
        {
            System.out.println("Configuration update succeeded, changes committed");
        }
    }

    /**
     * Opens the graph in placement upgrade mode, which applies the new configuration.
     *
     * @return true if the graph was opened successfully
     */
    @SuppressWarnings(
    { "deprecation" })
    private static boolean connectToGraph()
    {
        try
        {
            if (_appParams.sessionLogs)
            {
                // Session logging is switched on before the open, so the open itself is captured.
                // The mask and file name are passed as given.
                Connection.setLoggingOptions(0x0000001F, true, true, ".", "ig-upgrade-configuration.log");
            }

            Connection connection = null;
            Map<String, String> props = new HashMap<String, String>();

            // A boot file path is split into its directory and file name, which go to the open as
            // extra properties alongside the properties file.
            if (_appParams.bootFilePath != null)
            {
                final String dir = FileUtils.getFileDirectory(_appParams.bootFilePath);
                final String dbName = FileUtils.getFileName(_appParams.bootFilePath);
                props.put("IG.BootFilePath", dir);
                props.put("IG.DatabaseName", dbName);
            }

            // The upgrade flag asks the open to apply the new configuration; nothing else is done
            // with the graph once it is open.
            props.put("IG.Placement.Upgrade", "true");

            _graphDB = (SolneVia) GraphFactory.open(_appParams.propertyScope, _appParams.graphPropFile, props);
        }
        catch (Exception ex)
        {
            System.err.println("Error upgrading database configuration : ");
            System.err.println("\t" + ex.getMessage());
            if (ex.getCause() != null)
            {
                // The cause goes to the logger instead of stderr, so it appears only if
                // error-level logging is output.
                logger.error("Caused by : {}", ex.getCause().getMessage());
            }
            return false;
        }
        finally
        {
            // The graph is closed on both the success and failure paths, so a true result means
            // the open succeeded, not that the graph stays open.
            if (_graphDB != null)
            {
                _graphDB.close();
            }
        }
        return true;
    }

    private static void processArguments(String[] args)
    {
        _parsedCommand.setProgramName(TOOLNAME);
        // Options match without regard to case and may be abbreviated, so -PROP is accepted for
        // -properties.
        _parsedCommand.setCaseSensitiveOptions(false);
        _parsedCommand.setAllowAbbreviatedOptions(true);

        try
        {
            // Parse the command line into the parameters object
            _parsedCommand.parse(args);
        }
        catch (Exception ex)
        {
            // Any parse error, such as an unknown option, prints usage and exits with status 1
            // before help is checked.
            _parsedCommand.usage();
            System.exit(1);
        }

        // Help is also shown when there are no arguments at all, and the tool then exits with
        // status 0.
        if (args.length == 0 || _appParams.help)
        {
            displayHelp();
            _parsedCommand.usage();
            System.exit(0);
        }

        // Only the properties file is required; the boot file and scope may stay null.
        if (_appParams.graphPropFile == null)
        {
            System.err.println("A property file containing new configuration is required");
            _parsedCommand.usage();
            System.exit(1);
        }
    }

    /**
     * @param configFile path to a JUL logging properties file, or null
     */
    @SuppressWarnings("deprecation")
    private static void configureLogging(String configFile)
    {
        if (configFile != null)
        {
            // Setting the system property and then calling readConfiguration reloads JUL settings
            // from that file. If loading fails, a warning is logged and the current settings stay
            // in effect.
            System.getProperties().setProperty("java.util.logging.config.file", configFile);
            try
            {
                LogManager.getLogManager().readConfiguration();
            }
            catch (Exception e)
            {
                logger.warn("Unable to load the supplied logging properties : {}", e.getMessage());
            }
        }
    }

    private static void displayHelp()
    {
        System.out.println("\nDescription:");
        System.out.println("  Updates the pipeline configuration for this application.");
        System.out.println("  If a restart is required, the pipelines will be shutdown.");
        System.out.println("\nExamples:");
        System.out.println("  igupdateconfiguration -properties test.properties");
        System.out.println("  igupdateconfiguration -boot test.boot -properties test.properties");
        System.out.println("  igupdateconfiguration -properties test.properties -propertyscope MyApp");
        System.out.println();
    }
}
