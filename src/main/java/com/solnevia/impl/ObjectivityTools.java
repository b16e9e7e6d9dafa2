package com.solnevia.impl;

import com.solnevia.StorageException;
import com.solnevia.impl.util.ProcessOutputHandler;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.internal.configuration.ConfigurationException;
import com.objy.db.internal.configuration.ConfigurationParameterException;
import com.objy.db.internal.tools.StringToolOutputSink;
import com.objy.db.internal.tools.Tool;
import com.objy.db.internal.tools.ToolException;
import com.objy.db.internal.tools.ToolParameters;
import com.objy.db.internal.tools.ToolRegistry;
import com.objy.pm.Access;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs Objectivity/DB tools, either as external commands or through the
 * tool registry.
 *  
 * Also includes static methods for gathering and converting 
 * database configuration inputs
 */
public final class ObjectivityTools {
    private static Logger logger = LoggerFactory.getLogger(ObjectivityTools.class);

    /**
     * Kept as a string because it is passed as a tool argument.
     */
    public static final String DEFAULT_FD_PAGESIZE      = "16384";
    public static final String PAGESIZE_PROPERTY_NAME   = "PageSize";

    public static final String COMMAND_OODELETEFD            = "oodeletefd";
    public static final String COMMAND_OOSCHEMAUPGRADE       = "ooschemaupgrade";
    public static final String COMMAND_OOLICENSE             = "oolicense";

    public static final String COMMAND_LOAD_MODEL                  = "igloadmodel";
    
    /**
     * The trailing space separates the tool name from the command that follows.
     */
    public static final String OBJY_TOOL                          = "objy ";
    
    public static final String COMMAND_NEW_FD                     = "createfd";
    public static final String COMMAND_PMD_TO_FD                  = "importplacement";
    public static final String COMMAND_ADD_INDEX_SPEC             = "addindexspecification";
    public static final String COMMAND_LIST_INDEXES               = "listindexes";
    public static final String COMMAND_ADD_KEY_SPEC               = "addkeyspecification";
    public static final String COMMAND_ADD_INDEX                  = "addindex";
    public static final String COMMAND_DELETE_FD                  = "deletefd";
    public static final String COMMAND_CREATE_CONTAINERS          = "createcontainers";
    public static final String COMMAND_DROP_INDEX                 = "dropindex";
    public static final String COMMAND_EXECUTE                    = "execute";
    public static final String COMMAND_LIST_STORAGE               = "liststorage";
    public static final String COMMAND_ADD_STORAGE_LOCATION       = "addstoragelocation";
    public static final String COMMAND_DELETE_INDEX_SPEC          = "deleteindexspecification";
    public static final String COMMAND_DELETE_KEY_SPEC            = "deletekeyspecification";
    public static final String COMMAND_PROFILE_AGENTS             = "profileagents";
    
    public static final String SWITCH_FD_DIR_PATH               = "fddirpath";
    public static final String SWITCH_FD_NAME                   = "fdname";
    public static final String SWITCH_FD_DIR_HOST               = "fddirhost";
    public static final String SWITCH_FD_NUMBER                 = "fdnumber";
    public static final String SWITCH_LOCK_SERVER_HOST          = "lockserverhost";
    public static final String SWITCH_PAGE_SIZE                 = "pagesize";
    public static final String SWITCH_LICENSE_FILE              = "licensefile";
    public static final String SWITCH_FORCE                     = "force";
    public static final String SWITCH_NO_TITLE                  = "notitle";
    public static final String SWITCH_QUIET                     = "quiet";
    public static final String SWITCH_INFILE                    = "infile";
    public static final String SWITCH_BOOT                      = "bootfile";
    public static final String SWITCH_MODEL                     = "pmdfile";
    public static final String SWITCH_OBJECT_PLACER             = "objectplacer";
    public static final String SWITCH_GROUP                     = "group";
    public static final String SWITCH_COUNT                     = "count";
    public static final String SWITCH_OUTPUT_FORMAT             = "outputformat";
    public static final String SWITCH_MODEL_NAME                = "modelname";
    public static final String SWITCH_STORAGE_LOCATION          = "storagelocation";
    public static final String SWITCH_NAME                      = "name";
    public static final String SWITCH_ATTRIBUTE                 = "attribute";
    public static final String SWITCH_KEY_SPEC                  = "keyspecification";
    public static final String SWITCH_CLASS                     = "class";
    public static final String SWITCH_INDEX_SPEC                = "indexspecification";
    public static final String SWITCH_IS_UNIQUE                 = "isunique";
    public static final String SWITCH_LEVEL                     = "level";
    
    private static final String SWITCH_CHAR = "-";
    /**
     * A null switch value gives the switch with an empty value.
     */
    private static final String NULL_PARAM = "";
    
    /**
     * Composes a single switch
     * @param name
     * @param value
     * @return String containing a switch from a tool
     */
    public static String createSwitch(final String name, final String value) {
        // Example: ("fdname", "x") gives " -fdname x", ("fdname", null) gives " -fdname ", and a
        // null name gives "".
        if( name != null ) {
            return " -" + name + " " + ((value != null)?value:NULL_PARAM);
        }
        return "";
    }

    /**
     * Executes an external command line tool
     * @param command The string tool name (e.g. {@link #COMMAND_OODELETEFD})
     * @param parameters A Map containing the parameters (key is parameter name, value is parameter value)
     * @param argument A single optional "naked" argument (e.g. name of the FD to be created)
     * @throws StorageException 
     */
    public static void executeCommand(final String command, final Map<String,String> parameters, final String argument) 
            throws StorageException {
        Process tool = null;
        ProcessOutputHandler poh = null;

        // The command line string is kept for error messages. Each switch value and the
        // argument are passed to the tool as single arguments, even when they contain spaces.
        StringBuilder fullswitches = new StringBuilder(command);
        List<String> cmdArgs = new ArrayList<String>(Arrays.asList(command.trim().split("\\s+")));
        // Switches follow the map's iteration order.
        for( String key : parameters.keySet()) {
            fullswitches.append(createSwitch(key, parameters.get(key)));
            if( key != null ) {
                cmdArgs.add(SWITCH_CHAR + key);
                String value = parameters.get(key);
                if( value != null && !value.isEmpty() ) {
                    cmdArgs.add(value);
                }
            }
        }
        if( argument != null ) {
            fullswitches.append(" ").append(argument);
            if( !argument.isEmpty() ) {
                cmdArgs.add(argument);
            }
        }
        try {
            tool = Runtime.getRuntime().exec(cmdArgs.toArray(new String[0]));
            poh = new ProcessOutputHandler(tool);
            // Exit code 0 is success. Any other code throws with the tool's error text.
            if( tool.waitFor() == 0 ){
                return;
            }
            else {
                throw new StorageException(poh.getErrorString());
            }
        }
        catch(Exception e) {
                // This also catches the StorageException thrown above for a non-zero exit and
                // wraps it again with the command line as context.
                throw new StorageException("Objectivity/DB external command '" + fullswitches.toString() + "' failed",e);
        }
    }
    
    /**
     * Executes a given the UTI command.  Should be the user tools.
     * @param toolname name of the command
     * @param params parameters for the tools
     * @throws StorageException
     * @return output from the tool 
     */
    public static String executeUTICommand(final String toolname, final ToolParameters params) 
            throws StorageException {

        try {                        
            // Called before the registry lookup on every call.
            Access.igInit(); 
            
            Tool tool = ToolRegistry.getInstance().getTool(toolname);
            StringToolOutputSink output = new StringToolOutputSink();
            
            tool.execute(params, output);
            
            final String errors = output.getStandardError();
            // Any text on standard error counts as failure, even when the tool ran to the end.
            if ((errors != null) && (! errors.isEmpty())) {
                throw new StorageException("Objectivity/DB external command '" + toolname + "' failed." + " " + errors);
            }
            
            return output.getStandardOutput();
        }
        catch (ConfigurationException e) {
            throw new StorageException("Objectivity/DB external command '" + toolname + "' failed",e);
        }
        catch (ToolException e) {
            throw new StorageException("Objectivity/DB external command '" + toolname + "' failed",e);
        }
        catch ( ConfigurationParameterException cpe) {
            // Log individual messages that came as part of the exception.
            for (int i = 0; i < cpe.getNumberOfErrors(); i++) {
                // Each error is logged at debug level, because only the wrapped exception is
                // thrown.
                logger.debug(cpe.getError(i));
            }
             
            throw new StorageException("Objectivity/DB external command '" + toolname + "' failed",cpe);
        }
    }

    
    /**
     * From a given class, find the location it is loaded from. 
     * @param clazz input class
     * @return String containing the absolute path of the code source of the class. 
     */
    public static String getClasspathEntryForClass(final Class<?> clazz) {
        String CPEntry = null;

        // A class without a code source makes getCodeSource return null, and this line then throws
        // NullPointerException.
        URL u = clazz.getProtectionDomain().getCodeSource().getLocation();
        File f;
        try {
            // toURI decodes escapes such as %20. A URL that is not a valid URI falls back to its
            // raw, still-escaped path.
            f = new File(u.toURI());
        } catch (URISyntaxException ex) {
            f = new File(u.getPath());
        }

        CPEntry = f.getAbsolutePath();
        return CPEntry;
    }

    /**
     * Joins classpath entries with the platform path separator, quoting them on Windows.
     * @param classPathIndividual the classpath entries
     * @return the joined classpath
     */
    public static String convertClassPath(String... classPathIndividual) {
        // Result is built from the arguments only. Example: ("a", "b") gives "\"a\";\"b\"" on
        // Windows and "a:b" elsewhere. No arguments give "".
        StringBuilder classPathFullString = new StringBuilder();
        String classPath = null;
        
        if(( classPath = System.getProperty("java.class.path", null)) == null ) {
            System.err.println("could not determine java classpath");
        }
        
        final String pathSeparator = java.io.File.pathSeparator;
        
        final String os = System.getProperty("os.name");
        // Any os.name containing "win", in any case, takes the quoted form.
        if (os.toLowerCase().indexOf("win") >= 0 ) {
            for( int i = 0; i < classPathIndividual.length; i++ ) {
                if ( i == ( classPathIndividual.length - 1 )) {
                    classPathFullString.append("\"" + classPathIndividual[i] 
                            + "\"" );
                }
                else {
                    classPathFullString.append("\"" + classPathIndividual[i] 
                            + "\"" + pathSeparator );
                }
            }
        }
        else {
	        for( int i = 0; i < classPathIndividual.length; i++ ) {
	            if ( i == ( classPathIndividual.length - 1 )) {
	                classPathFullString.append(classPathIndividual[i] );
	            }
	            else {
	                classPathFullString.append(classPathIndividual[i] + pathSeparator);
	            }
	        }
        }
        
        return classPathFullString.toString();
    }
    
    /**
     * Determine the number of storage locations from the FD we are referring to.
     * @param bootfile boot file for the FD.
     * @return the number of storage locations
     */
    public static int getNumberOfLocations(String bootfile) {
    	ToolParameters params = new ToolParameters();
        params.add(ObjectivityTools.SWITCH_BOOT, bootfile);
    	// Example: 6 colons in the table give 6/2 + 1 = 4.
    	return countSemiColonsInTable(ObjectivityTools.executeUTICommand(ObjectivityTools.COMMAND_LIST_STORAGE, params))/2 + 1;
    }

    /**
     * Count the number of colons within the table returned from "liststorage"
     * @param table the table.  It is assumed that the table is well-formed and is
     * delimited by plus signs at the top, left and bottom.
     * @return the number of colons in the table
     */
    static int countSemiColonsInTable(String table) {
        // DOTALL lets the group span lines. The greedy group runs to the last blank line after the
        // first '+' and dash row.
        final Pattern locationRule = Pattern.compile("\\+[\\-]*(.*)\n\n", Pattern.DOTALL);
        Matcher m = locationRule.matcher(table);

        if (m.find()) {
            String location = m.group(1);
            // Counts ':' by the drop in length. Example: "a:b:c" gives 5 - 3 = 2.
            return (location.length() - location.replace(":","").length());
        }
        else {
            // A table without the expected border and blank line throws.
            throw new ObjyRuntimeException("Unable to determine storage locations");
        }
    }

    /**
     * Tells a summary of the current session held by a given boot file.
     * @return a summary of the LockServer LockMonitor.
     */
    public static String lockMonitor(String bootfile) {
        ToolParameters params = new ToolParameters();
        // A bare switch with no value.
        params.add("detail");
        params.add(ObjectivityTools.SWITCH_BOOT, bootfile);
        return executeUTICommand("lockmonitor", params);
    }
    
    /**
     * Runs "cleanupfd" for the given transaction.
     * @param bootfile boot file for the FD.
     * @param transactionId ID of the transaction to clean up.
     */
    public static String cleanupTransaction(String bootfile, Long transactionId) {
        ToolParameters params = new ToolParameters();
        
        // transactionId must not be null, or toString throws.
        params.add("transaction", transactionId.toString());
        params.add(ObjectivityTools.SWITCH_BOOT, bootfile);
        String result = executeUTICommand("cleanupfd", params);
        
        // The tool reports this failure only in its output text.
        if( result.contains("NOTE: No transactions will be recovered.") ) {
            throw new StorageException("Objectivity/DB external command 'cleanupfd' failed.");
        }
        
        return result;
    }
}
