/*
 * A command-line tool that opens a graph database with a given properties file and an upgrade
 * flag, then closes it, reporting the result through console output and the exit status. main
 * parses the arguments with JCommander into the static UpdateConfigurationParams, applies an
 * optional JUL logging file, and calls connectToGraph. Help and argument errors exit before any
 * connection is made.
 */
package com.solnevia.impl.plugins.pbp;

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
 * 
 * Defines the SolneVia Update Configuration tool structure and entry-point.
 * 
 * Any arguments to this tool should have a description assigned such that a reasonable
 * default built-in help string is produced.
 * 
 */
public class UpdateConfiguration
{
    private final static Logger logger = LoggerFactory.getLogger(UpdateConfiguration.class);
	private static final String TOOLNAME = "igupdateconfiguration";
	private static final String TOOLDESCRIPTION = "Update Configuration Utility";


	/**
	 * Internal class holding application parameters - this is used with JCommander
	 * to automagically pass parameters to the main program methods.
	 */
	protected static class UpdateConfigurationParams {
		/**
		 * Required in practice: processArguments exits with status 1 when it is missing.
		 */
		@Parameter(names = "-properties", description = "Path to the SolneVia properties file.")
		public String graphPropFile = null;

		/**
		 * Split into a directory and a file name, which are passed to the open call as the
		 * IG.BootFilePath and IG.DatabaseName overrides.
		 */
		@Parameter(names = "-bootFile", description = "Path to the boot file for this SolneVia database.")
		public String bootFilePath = null;

		/**
		 * Passed as the first argument of GraphFactory.open and may stay null.
		 */
		@Parameter(names = "-propertyScope", description = "SolneVia properties scope name.")
		public String propertyScope = null;

		@Parameter(names = "-loggingProperties", hidden = true, description = "Provide non-default JUL logging properties.")
		public String loggingProps = null;

		/**
		 * When set, connectToGraph turns on session logging to a file in the working directory.
		 */
		@Parameter(names = "-sessionLogs", hidden = true, description = "Capture Objectivity/DB session logs.")
		public boolean sessionLogs = false;

		/**
		 * Help is also shown when the tool is run with no arguments.
		 */
		@Parameter(names = {"-help", "--help"}, description = "Display help.")
		private boolean help = false;
	}

	/**
	 * JCommander fills this object in place during parse, and the other static methods read the
	 * options from it.
	 */
	private static UpdateConfigurationParams _appParams = new UpdateConfigurationParams();
	private static JCommander _parsedCommand = new JCommander(_appParams);
	private static SolneVia _graphDB = null;

	public UpdateConfiguration() {
		super();
	}

	public static void main(String[] args) {
		CommonToolMethods.printHeader(TOOLNAME, TOOLDESCRIPTION);

		processArguments(args);

		configureLogging(_appParams.loggingProps);

		// connectToGraph returns false on any exception, which leads to exit status 1. On success
		// main returns normally.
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


	//	-----------------------------------------------------------------------------
	//  Private methods
	//	-----------------------------------------------------------------------------

	private static boolean connectToGraph() {

		try
		{
			// Set logging as requested.
			if (_appParams.sessionLogs)
			{
				Connection.setLoggingOptions(31, true, true,
						".",
						"ig-upgrade-configuration.log");
			}

			Map<String, String> map = new HashMap<String, String>();
			if (_appParams.bootFilePath != null)
			{
				String bootfileDir = FileUtils.getFileDirectory(_appParams.bootFilePath);
				String bootFileName = FileUtils.getFileName(_appParams.bootFilePath);

				map.put("IG.BootFilePath", bootfileDir);
				map.put("IG.DatabaseName", bootFileName);
			}
			map.put("IG.Placement.Upgrade", "true");
			// The graph is opened with the overrides above and closed again in finally; no other
			// call is made on it.
			_graphDB = (SolneVia) GraphFactory.open(_appParams.propertyScope, _appParams.graphPropFile, map);

		} catch (Exception e) {
			System.err.println("Error upgrading database configuration : ");
			System.err.println("\t" + e.getMessage());
			if (e.getCause() != null) {
				logger.error("Caused by : {}", e.getCause().getMessage());
			}
			return false;
		} finally {
			// _graphDB is still null if open threw, so close is skipped in that case.
			if (_graphDB != null) {
				_graphDB.close();
			}
		}

		return true;
	}

	private static void processArguments(String[] args) {
		_parsedCommand.setProgramName(TOOLNAME);
		// Options are matched without regard to case, so -propertyscope in the help examples
		// matches -propertyScope.
		_parsedCommand.setCaseSensitiveOptions(false);

		try {
			_parsedCommand.parse(args);
		} catch (Exception e) {
			_parsedCommand.usage(); // shows available options from annotations
			System.exit(1);
		}

		// Show usage if required by help argument
		if (args.length == 0 || _appParams.help) {
			// No arguments or -help prints help and exits with status 0, before the
			// required-option check runs.
			displayHelp();
			_parsedCommand.usage();
			System.exit(0);
		}

		if (_appParams.graphPropFile == null)
		{
			System.err.println("A property file containing new configuration is required");
			_parsedCommand.usage();
			System.exit(1);
		}
	}

	private static void configureLogging(String loggingPath) {
		// Update logging configuration if a file was provided.
		if (loggingPath != null) {
			// The system property must be set before readConfiguration, which rereads it. A
			// failure only logs a warning and keeps the current logging setup.
			System.getProperties().setProperty("java.util.logging.config.file", loggingPath);
			try {
				LogManager.getLogManager().readConfiguration();
			} catch (Exception e1) {
				logger.warn("Unable to load the supplied logging properties : {}", e1.getMessage());
			}
		}
	}

	private static void displayHelp() {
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
