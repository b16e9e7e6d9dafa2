/*
 * Command-line tool that opens a graph database named by a boot file and, depending on flags,
 * refreshes the storage locations used to place vertex pipelines and/or resets dormant pipeline
 * tasks. main parses arguments into the shared static parameter object, then run opens the
 * database, runs the requested actions and closes the database in a finally block. Dormant reset
 * works in two stages: one read transaction gathers the ids of containers holding PipelineTask
 * objects, then each container is handled on its own with a retry loop on lock conflicts. Each
 * action opens and completes its own transactions against the shared database handle.
 */
package com.solnevia.tools.tasking;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.solnevia.AccessMode;
import com.solnevia.GraphDatabase;
import com.solnevia.GraphFactory;
import com.solnevia.Transaction;
import com.solnevia.impl.DataGroups;
import com.solnevia.impl.SolneVia;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pbp.PBPWorker;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineTask;
import com.solnevia.tools.impl.CommonToolMethods;
import com.solnevia.tools.impl.GraphToolException;
import com.objy.db.LockNotGrantedException;
import com.objy.db.app.Iterator;
import com.objy.db.app.Session;
import com.objy.db.app.ooId;
import com.objy.db.app.storage.ooContObj;
import com.objy.db.internal.Query;
import com.objy.db.internal.QueryResultHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManageTasks
{
    private static final String TOOLNAME = "igmanagetasks";
    private static final String TOOLDESCRIPTION = "Task Management Utility";
    private static final String BOOT_FILE_EXT = ".boot";
    /**
     * Default for -maxRetries; it counts attempts beyond the first, so the default allows up to
     * six scans of a container.
     */
    private static final int MAXIMUM_RETRY_COUNT = 5;
    private static final Logger logger = LoggerFactory.getLogger(
                                                                 ManageTasks.class.getName());

    /**
     * JCommander fills these fields from the command line; option names match case-insensitively
     * (see processArguments), so "-bootfile" and "-resetdormant" also work.
     */
    protected static class TaskManagementParams {
        
        @Parameter(names = "-bootFile",
                   description = "Path to the boot file for this SolneVia database.")
        public String bootFilePath = null;

        @Parameter(names = "-refreshStorage",
                   description = "Command used when wanting to refresh the storage locations used for task placement.")
        public boolean refreshStorage = false;

        @Parameter(names = "-resetDormant",
                   description = "Command used when wanting to reset the tasks that are marked as dormant.")
        public boolean resetDormant = false;

        /**
         * Hidden from usage output; with value N the retry loop makes up to N + 1 attempts, with 0
         * exactly one, and with a negative value none, only the warning.
         */
        @Parameter(names = "-maxRetries",
                   hidden = true,
                   description = "[resetdormant] Maximum number of retries to perform if experience lock conflict.")
        public int maxRetryCount = MAXIMUM_RETRY_COUNT;

        @Parameter(names = { "-help", "--help" },
                   description = "Display help.")
        private boolean help = false;
    }

    /**
     * Shared state: the JCommander instance below is bound to this object, so parsing writes
     * straight into it and run reads from it afterwards.
     */
    private static TaskManagementParams _appParams = new TaskManagementParams();
    private static JCommander _parsedCommand = new JCommander(_appParams);
    
    /**
     * Assigned in run and used by every helper, which all assume it is already open.
     */
    private static GraphDatabase _graphDB = null;
    
    /**
     * Main entry point to the tool.
     * 
     * @param args command line arguments
     */
    public static void main(String[] args)
    {
        try {
            //Print Header
            CommonToolMethods.printHeader(TOOLNAME, TOOLDESCRIPTION);
            
            // processArguments may end the JVM itself: exit 0 for help or no arguments, exit 1 for
            // a parse error or missing boot file, so run is reached only with a boot file path
            // set.
            processArguments(args);
            run();
            
        } catch (GraphToolException ge) {
            
            // Both failure paths print the message and stack trace and exit with status 1.
            System.err.println("\nError:\n\t" + ge.getMessage());
            ge.printStackTrace();
            System.exit(1);
        }
        catch (Exception e) {
            
            System.err.println("Exception occured: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }
    

    /**
     * This method is used to as simple entry to call the 
     * tool after processing arguments.
     */
    public static void run() throws GraphToolException
    {
        String bootFile = _appParams.bootFilePath;
        Transaction transaction = null;

        // The boot file is checked before any connection is attempted.
        CommonToolMethods.checkFile("-bootfile", bootFile);

        try
        {
            logger.debug("Opening connection for bootfile : {}", bootFile);

            // Connect to the SolneVia database.
            File bootFileObj = new File(bootFile);
            String bootFileName = bootFileObj.getName();

            // Strips the extension to get the database name, e.g. "/data/test.boot" gives "test";
            // the cut is at the first ".boot", and a name without it makes substring throw, which
            // the catch below wraps.
            String dbName = bootFileName.substring(0, bootFileName.indexOf(BOOT_FILE_EXT));

            Map<String, String> properties = new HashMap<String, String>();

            // getParent is null for a bare name such as "test.boot", in which case no
            // IG.BootFilePath property is passed to the factory.
            String bootDir = bootFileObj.getParent();

            if (bootDir != null) {

                properties.put("IG.BootFilePath", bootDir);
            }
            _graphDB = (SolneVia) GraphFactory.open(dbName, null, properties);
            
            // Both flags may be given; refresh always runs before reset, and with neither flag the
            // database is only opened and closed.
            if (_appParams.refreshStorage) {
                
                refreshPipelineStorage();
            }
            
            if (_appParams.resetDormant) {
                
                findAndResetDormant();
            }
            
        }
        catch (Error e) {

            throw new GraphToolException(e.getMessage(), e);
        }
        catch (Exception e) {

            throw new GraphToolException(e.getMessage(), e);
        }
        finally
        {
            if (transaction != null) {

                transaction.complete();
            }
            
            // The database is closed whether or not the actions succeeded.
            if (_graphDB != null) {
                
                _graphDB.close();
            }
        }
    }


    /**
     * Refreshes the storage locations for the persistent placement algorithm.
     * 
     * <p>Specifically, this will add any new storage locations as potential
     * candidates for selection by the placement algorithm.
     */
    private static void refreshPipelineStorage()
    {
        Transaction txn = null;
        
        try {
            
            // Read-write because refreshing adds persistent pipeline locations.
            txn = _graphDB.beginTransaction(AccessMode.READ_WRITE);
            
            // The placement worker comes from the current session's data, so it must be fetched
            // inside the transaction begun above.
            PBPWorker worker = (PBPWorker) SolneVia.getSessionData(Session.getCurrent()).getPlacementWorker();
            
            // Each returned long is the id of a pipeline added for the vertex group; it is
            // converted to an object id only to log it with the host of its database.
            for (Long pipeId : worker.getPipelineManager().refreshPipelineLocationsForTargetGroup(DataGroups.VERTEX)) {
             
                ooId oid = ObjectivityUtilities.getOidFromLong(pipeId);
                
                logger.info("Added pipeline [{}] for group [{}] on host [{}].", 
                            new Object[] { oid.getString(), 
                                           DataGroups.VERTEX, 
                                           worker.getNativeBinding().getHostnameForDatabaseId(oid.getDB()) });
            }
            
            // If anything throws before this commit, the finally block only completes the
            // transaction.
            txn.commit();
        }
        finally {
            
            if (txn != null) {
                
                txn.complete();
            }
        }
    }
    
    /**
     * Resets all dormant tasks across all task containers.
     */
    private static void findAndResetDormant() 
    {
        // The container list may be partial after a lock conflict; a container that still fails
        // after its retries is logged and the loop moves on to the next.
        for (com.objy.pm.ooId containerId : findDormantTasks()) {
            
            resetDormatTasksInContainer(containerId);
        }
    }
    
    /**
     * Locates all task containers for task persistence.  If a lock conflict is encountered during
     * the query, it will report the containers that were able to queried and the lock conflict encountered.
     * Regardless of this condition retry attempts will not be performed.
     * 
     * @return The list of unique ids for each container.
     */
    private static List<com.objy.pm.ooId> findDormantTasks() 
    {
        Transaction txn = null;
        final List<com.objy.pm.ooId> taskContainerIds = new ArrayList<com.objy.pm.ooId>();
        
        try {
        
            txn = _graphDB.beginTransaction(AccessMode.READ);
            
            // Queries for containers that hold PipelineTask instances; the handler collects every
            // container id it is given.
            Query query = new Query(PipelineTask.class.getName(), null);
            
            query.getContainers(new QueryResultHandler() {

                @Override
                public boolean onQueryResult(long appContext, String className, com.objy.pm.ooId containerId)
                {
                    // Ids are added to the outer final list so those found before a lock conflict
                    // are still returned.
                    taskContainerIds.add(containerId);
                    
                    return true;
                }
            }, true, 0xFFFF);
            
            txn.commit();
            
        }
        catch (LockNotGrantedException lng) {
            
            // No retry here: the count found so far is logged and that partial list is returned.
            logger.warn("Able to inspect {} task containers, but unable to retrieve "
                            + "all task containers due to lock conflict: {}.", 
                        new Object[] { taskContainerIds.size(),
                                       ObjectivityUtilities.formatLockNotGrantedException(lng) });
        
        }
        finally {
            
            if (txn != null) {
                
                txn.complete();
            }
        }
        
        // May be empty, in which case findAndResetDormant does nothing.
        return taskContainerIds;
    }
    
    /**
     * Locates all dormant tasks contained by the given task container.  
     * 
     * @param taskContainerId the unique id of the task container.
     */
    private static void resetDormatTasksInContainer(com.objy.pm.ooId taskContainerId)
    {
        Transaction txn = null;
        // Tasks found under the read transaction are kept as objects and reset later in the
        // read-write transaction.
        final List<PipelineTask> dormantTasks = new ArrayList<PipelineTask>();
        
        int retryCount = _appParams.maxRetryCount;

        try {

            // Post-decrement check: with maxRetryCount 5 the body runs for counts 5 down to 0, six
            // attempts, then stops at -1.
            while (retryCount-- >= 0) {

                // Cleared so an attempt after a failed one does not carry tasks from the earlier
                // scan.
                dormantTasks.clear();

                try {
                    
                    txn = _graphDB.beginTransaction(AccessMode.READ);

                    // Resolves the container from its id through the current session's federated
                    // database.
                    ooContObj container = (ooContObj) Session.getCurrent().getFD().objectFrom(taskContainerId);

                    Iterator tasks = container.scan(PipelineTask.class.getName());
                    // The iterator is closed even if a cast or isDormant throws.
                    try {
                    
                    while (tasks.hasNext()) {
                        
                        PipelineTask task = (PipelineTask) tasks.next();
                        
                        if (task.isDormant()) {
                            
                            dormantTasks.add(task);
                        }
                    }
                    
                    } finally {
                        tasks.close();
                    }
                    
                    // Scanning ends with its own read commit; the resets then run in a separate
                    // read-write transaction.
                    txn.commit();
                    
                    txn = _graphDB.beginTransaction(AccessMode.READ_WRITE);
                    
                    for (PipelineTask dormantTask : dormantTasks) {
                        
                        dormantTask.resetDormant();
                    }
                    
                    txn.commit();  
                    
                    // Success ends the method here; later attempts and the warning below are
                    // skipped.
                    return;
                }
                catch (LockNotGrantedException lng) {
                
                    // A lock conflict in either the scan or the reset lands here and is logged at
                    // debug level with the exception.
                    logger.debug("Problem updating dormant tasks for task container "
                                    + "[{}].",
                                 taskContainerId.getString(), 
                                         lng);
                    
                    // The failed transaction is completed before the next attempt begins a new
                    // one.
                    if (txn != null) {
                        
                        txn.complete();
                    }
                    
                    continue;
                }
            }
        
            // Reached only after every attempt has hit a lock conflict.
            logger.warn("Unable to reset dormant tasks for task container [{}] after {} retries.", 
                        taskContainerId.getString(), 
                        _appParams.maxRetryCount);
        }
        finally {
            
            if (txn != null) {
                
                txn.complete();
            }
        }

    }
    
    /**
     * This method parses the command line arguments into the
     * tool parameters.
     * 
     * @param args command line arguments
     */
    private static void processArguments(String[] args)
    {
        _parsedCommand.setProgramName(TOOLNAME);
        // Lets users type option names in any case, matching the "-bootfile" spelling shown in
        // messages.
        _parsedCommand.setCaseSensitiveOptions(false);

        try {
            
            // Any parse error prints usage and exits with status 1.
            _parsedCommand.parse(args);
            
        } catch(Exception e) {

            System.err.println("Exception: " + e.getMessage());
            _parsedCommand.usage();
            System.exit(1);
        }

        // Help is checked before the boot file, so "-help" alone exits 0 without complaining about
        // a missing boot file.
        if (args.length == 0 || _appParams.help) {

            displayHelp();
            _parsedCommand.usage();
            System.exit(0);
        }

        // Only the boot file is mandatory; the action flags are optional.
        if (_appParams.bootFilePath == null)
        {
            System.err.println("A boot file [-bootfile] is required");
            _parsedCommand.usage();
            System.exit(1);
        }
    }


    /**
     * This method outputs helpful information about using
     * the tool.
     */
    private static void displayHelp()
    {
        System.out.println("\nDescription:");
        System.out.println("  Manages the state and/or the distribution of custom pipeline tasks that are \n" +
                           "  persisted inside of an instance of the SolneVia (IG) database. \n" +
                           "  Specifically, this tool can be used to reset the state of dormant \n" +
                           "  tasks back to available or to refresh any new storage locations for \n" +
                           "  distribution of targetless tasks. \n"); 
        
        System.out.println("\nExample:");
        System.out.println("  igmanagetasks\t -resetdormant -bootfile test.boot");
    }
}
