package com.solnevia.tools.impl;

import com.solnevia.impl.VersionManager;
import com.objy.db.app.Session;

import java.io.File;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers shared by the command line tools: the header, argument parsing, file checks and
 * locking the databases before an upgrade.
 */
public class CommonToolMethods
{
    private static final Logger logger = LoggerFactory.getLogger(CommonToolMethods.class);

    /**
     * Platform file separator, for example "/" on Unix.
     */
    public static final String fileSep = File.separator;

    /**
     * Platform class path separator, for example ":" on Unix.
     */
    public static final String pathSep = File.pathSeparator;

    /**
     * Update lock mode, the same mode SimpleUpgrade uses to lock the federation.
     */
    private static final int LOCK_UPDATE = 11;

    private CommonToolMethods()
    {
    }

    /**
     * Prints the tool name, its description and, when the jar manifest gives it, the library
     * version.
     */
    public static void printHeader(String toolName, String description)
    {
        String version = null;
        try
        {
            version = VersionManager.getCurrent().getVersionString();
        }
        catch (RuntimeException e)
        {
            // No manifest (for example when run from classes): the header goes without a version.
            logger.debug("Library version not available for the tool header: {}", e.getMessage());
        }

        System.out.println();
        System.out.println(toolName + " - " + description);
        if (version != null)
        {
            System.out.println("SolneVia version " + version);
        }
        System.out.println();
    }

    /**
     * Parses "-name value" pairs and boolean flags. Names are matched ignoring case and are
     * returned as declared, with their dash. The token after a value argument is always taken as
     * its value, even when it starts with '-'. A flag that is present maps to "true"; absent
     * optional arguments and flags are not in the map.
     *
     * @throws GraphToolException for an unknown argument, a value argument at the end of the line,
     * or a missing required argument.
     */
    public static HashMap<String, String> parseArguments(String[] args, String[] required, String[] optional, String[] booleanArgs)
            throws GraphToolException
    {
        HashMap<String, String> parameters = new HashMap<String, String>();

        for (int i = 0; i < args.length; i++)
        {
            String arg = args[i];
            String name = null;

            if ((name = findName(arg, required)) != null || (name = findName(arg, optional)) != null)
            {
                if (i + 1 >= args.length)
                    throw new GraphToolException("Missing value for argument " + name);
                parameters.put(name, args[++i]);
            }
            else if ((name = findName(arg, booleanArgs)) != null)
            {
                parameters.put(name, Boolean.TRUE.toString());
            }
            else
            {
                throw new GraphToolException("Unknown argument " + arg);
            }
        }

        StringBuilder missing = new StringBuilder();
        if (required != null)
        {
            for (String name : required)
            {
                if (!parameters.containsKey(name))
                    missing.append(" ").append(name);
            }
        }
        if (missing.length() > 0)
            throw new GraphToolException("Missing required argument(s):" + missing.toString());

        return parameters;
    }

    /**
     * Returns the declared name that arg matches ignoring case, or null.
     */
    private static String findName(String arg, String[] names)
    {
        if (names == null)
            return null;
        for (String name : names)
        {
            if (name.equalsIgnoreCase(arg))
                return name;
        }
        return null;
    }

    /**
     * Checks that the value given for argName names an existing file.
     *
     * @throws GraphToolException if the value is missing or is not an existing file.
     */
    public static void checkFile(String argName, String path) throws GraphToolException
    {
        if (path == null || path.isEmpty())
            throw new GraphToolException("Missing required argument " + argName);

        File file = new File(path);
        if (!file.isFile())
            throw new GraphToolException("The file given for " + argName + " does not exist: " + file.getAbsolutePath());
    }

    /**
     * Locks the current session's federation, and with it all of its databases, for update. Must
     * run inside a transaction; the lock is held until that transaction ends. A lock held by
     * another process raises LockNotGrantedException.
     */
    public static void lockAllDatabases()
    {
        Session.getCurrent().getFD().lock(LOCK_UPDATE);
    }
}
