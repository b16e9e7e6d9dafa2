/*
 * Evolves the stored schema and objects of a graph database to match the Java class definitions on
 * the classpath for a comma-separated list of classes. main parses the flags and hands them to
 * run, which opens the graph and uses a short-lived session to lock the file descriptor and all
 * databases, resolve each named class in the schema, and collect its subclasses and base classes.
 * A second session, with caches sized from the page size read in the first, then works through
 * separate transactions: it drops graph indexes on the evolved classes and keeps their
 * descriptions, drops generic and Lucene indexes whose fields the new classes lack, registers
 * every class, upgrades all objects, and re-adds the kept graph indexes whose fields still exist.
 * The index helpers all act on the current session, and on a graph runtime or class-lookup failure
 * they abort it before wrapping the error in GraphToolException.
 */
package com.solnevia.tools.schema;

import com.solnevia.ConfigurationException;
import com.solnevia.GraphDatabase;
import com.solnevia.GraphFactory;
import com.solnevia.GraphRuntimeException;
import com.solnevia.impl.GraphProperties;
import com.solnevia.impl.SolneVia;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.util.FileUtils;
import com.solnevia.indexing.IndexDescription;
import com.solnevia.indexing.IndexException;
import com.solnevia.indexing.impl.GenericIndexRecord;
import com.solnevia.indexing.impl.IndexAdmin;
import com.solnevia.indexing.impl.LuceneIndexRecord;
import com.solnevia.indexing.impl.LuceneTransaction;
import com.solnevia.tools.impl.CommonToolMethods;
import com.solnevia.tools.impl.GraphToolException;
import com.objy.as.app.d_Attribute;
import com.objy.as.app.d_Class;
import com.objy.as.app.d_Inheritance;
import com.objy.as.app.d_Module;
import com.objy.db.LockNotGrantedException;
import com.objy.db.app.Connection;
import com.objy.db.app.Session;
import com.objy.db.app.ooFDObj;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Simple Schema Upgrade Utility.
 * Will upgrade the classes listed in the -classes argument according to the java definition in your classpath.
 */
public class SimpleUpgrade
{
    private static final String TOOLNAME = "igschemaupgrade";

    private static final String TOOLDESCRIPTION = "Simple Schema Upgrade Utility";

    private static final String CONFIG = "-properties";
    private static final String CLASSES = "-classes";
    private static final String GRAPH = "-graph";
    /**
     * These three flags are the only input arguments given to parseArguments, because the optional
     * and boolean lists below are empty; run reads the parsed map with the same constants as keys.
     */
    private static final String[] INPUTARGS = { CLASSES, CONFIG, GRAPH };
    private static final String[] INPUTARGSOPTIONAL = { };
    private static final String[] BOOLARGS = { };

    /**
     * Parses the arguments and runs the upgrade.
     */
    public static void main(String[] args)
    {
        try
        {
            CommonToolMethods.printHeader(TOOLNAME, TOOLDESCRIPTION);
            // The help check is case-insensitive and looks only at the first argument, so "-HELP"
            // also prints usage, and run is never reached.
            if (args.length == 0 || args[0].equalsIgnoreCase("-help") || args[0].equalsIgnoreCase("--help"))
            {
                printHelp();
                return;
            }

            // The returned map is keyed by the flag strings, which is how run later finds each
            // value with parameters.get(CONFIG), GRAPH and CLASSES.
            HashMap<String, String> parameters = CommonToolMethods.parseArguments(args, INPUTARGS, INPUTARGSOPTIONAL, BOOLARGS);
            run(parameters);
        }
        catch (GraphToolException e)
        {
            // Both catch paths print the message and stack trace and exit with status 1, so a
            // calling script can tell a failed upgrade from one that reached "Finished!".
            System.err.println("\nError:\n\t"+e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
        catch (Exception e)
        {
            System.err.println("Exception occured: "+e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Drives the whole upgrade in a fixed order of transactions, each preceded by
     * lockAllDatabases. The order matters: indexes must be dropped before the schema changes,
     * class changes are allowed only once the index work is committed, objects are upgraded only
     * after registration is committed, and graph indexes are re-added last. Configuration and lock
     * failures are rethrown as GraphToolException, and the finally block aborts whichever session
     * is still open and joined.
     */
    private static void run(HashMap<String, String> parameters) throws GraphToolException
    {
        String configFile = parameters.get(CONFIG);
        // The properties file is checked before the graph is opened, so a bad path fails before
        // any session exists.
        CommonToolMethods.checkFile(CONFIG, configFile);

        String graphName = parameters.get(GRAPH);
        String classes = parameters.get(CLASSES);

        Session tempSession = null;
        Session mainSession = null;

        SolneVia graph = null;
        GraphProperties graphProperties = null;
        try
        {
            // Load the properties that apply to this graph
            GraphProperties properties = GraphProperties.loadFromFile(graphName, configFile, null);
            // The scoped properties are read later only for the two cache-size settings of the
            // main session.
            graphProperties = properties.getScopedProperties(graphName);

            // Open graph
            graph = (SolneVia)GraphFactory.open(graphName, configFile);

            // The same connection object is kept because its schema policy is switched on again
            // just before registerClass, which is also called on it.
            Connection con = Connection.current();
            // Class changes stay disabled until the new classes are registered
            con.getSchemaPolicy().setChangeClassAllowed(false);

            // Prints this JVM's runtime name so the log can be matched to the running process.
            System.out.println("Schema Upgrade Tool started : "+ManagementFactory.getRuntimeMXBean().getName());

            // Start temporary session
            tempSession = new Session("Simple Schema Upgrade Utility: Temporary pagesize reading session");
            // Both sessions use the same allow-unregisterable, lock-conflict, MROW, recovery and
            // open-mode settings; this one uses wait option 5, while the main session uses 0.
            tempSession.setAllowUnregisterableTypes(true);
            tempSession.setLockConflictInfo(true);
            tempSession.setMrowMode(0x0);
            tempSession.setRecoveryAutomatic(true);
            tempSession.setOpenMode(2);
            tempSession.setWaitOption(5);
            // Attaches graph session data to this session. dropLuceneIndexes later reaches that
            // data through SolneVia.getSessionData for the current session, which is why the main
            // session is registered the same way.
            graph.getOrCreateSessionData(tempSession);

            tempSession.begin();

            // Get the file descriptor and lock it
            ooFDObj fdo = tempSession.getFD();
            // The file descriptor object is kept past the next commit because the page size is
            // read from it in the following transaction.
            fdo.lock(11);

            // The file-descriptor lock and the database locks are taken in separate transactions:
            // first the descriptor, then, after this commit and a new begin, all databases.
            tempSession.commit();

            // Begin a new transaction
            tempSession.begin();

            // Now get all database WU locks
            CommonToolMethods.lockAllDatabases();

            // Get the pagesize of the passed in graph
            int pagesize = (int)fdo.getPageSize();

            // split keeps every piece unchanged, so "com.a.Foo,com.a.Bar" gives two entries, while
            // "com.a.Foo, com.a.Bar" keeps a leading space on the second name. That is why the
            // help text asks for no whitespace.
            ArrayList<String> classList = new ArrayList<String>();
            // Get class names
            String[] classArray = classes.split(",");
            for (String cName : classArray)
            {
                classList.add(cName);
            }

            // Catches the case where the value read for -classes is itself another flag, such as
            // "-graph".
            if (classList.size() == 0 || classList.get(0).startsWith("-"))
                throw new GraphToolException("You did not enter any classes to modify.");

            // Get module for schema resolution
            d_Module module = d_Module.top_level();

            // Make sure all classes exist and gather their inherited and base classes
            boolean classNotFound = false;
            // Each missing name is appended with a leading space, so all unresolved classes can be
            // reported together after the loop.
            String classesNotFound = "";
            Iterator <d_Inheritance> derivedTypes = null;
            ArrayList<String> derivedList = new ArrayList<String>();
            Iterator<d_Class> baseTypes = null;
            ArrayList<String> baseList = new ArrayList<String>();
            // Subclasses and base classes go into separate lists rather than into classList,
            // because adding to classList while this loop iterates over it would throw
            // ConcurrentModificationException. They are merged only after the loop.
            for (String className : classList)
            {
                // Find this class in the schema
                d_Class c = null;
                c = module.resolve_class(className);
                if (c == null)
                {
                    classNotFound = true;
                    classesNotFound += " "+className;
                    continue;
                }

                // get list of all derived classes
                derivedTypes = c.sub_class_list();

                // Add any new derived classes found
                while (derivedTypes.hasNext())
                {
                    d_Inheritance di = derivedTypes.next();
                    d_Class derivedClass = di.inherits_to();
                    String namespace = "";
                    // The schema namespace uses underscores where Java uses dots, so namespace
                    // "com_a" with class name "Foo" becomes "com.a.Foo", which matches the form of
                    // the names in classList and what registerClass and Class.forName later
                    // receive.
                    if (derivedClass.namespace_name() != null)
                    {
                        namespace = derivedClass.namespace_name().replaceAll("_", ".")+".";
                    }
                    String longName = namespace+derivedClass.name();
                    // This checks only classList, so the same subclass reached from two requested
                    // classes can enter derivedList twice. The merge loop below removes such
                    // duplicates.
                    if (!classList.contains(longName))
                        derivedList.add(longName);
                }

                // get list of all base classes
                baseTypes = c.base_classes_plus_inherited();

                // Add any new base classes found
                while (baseTypes.hasNext())
                {
                    d_Class baseClass = baseTypes.next();
                    String namespace = "";
                    if (baseClass.namespace_name() != null)
                    {
                        namespace = baseClass.namespace_name().replaceAll("_", ".") + ".";
                    }
                    // Base class names are built the same way as the subclass names above. The
                    // break below also skips every base that the iterator would return after the
                    // internal class.
                    String longName = namespace + baseClass.name();
                    // Stop once an internal base class is reached
                    if (longName.equals("solnevia.BaseVertex") || longName.equals("solnevia.BaseEdge") || longName.equals("ooObj"))
                        break;
                    if (!classList.contains(longName))
                        baseList.add(longName);
                }
            }
            // Every requested class is resolved before failing, so one message lists all missing
            // names rather than only the first.
            if (classNotFound)
            {
                throw new GraphToolException("The following classes were not found in database schema: "+classesNotFound);
            }

            // Display classes to be evolved
            System.out.println("The following classes will be evolved:");
            for (String c : classList)
            {
                System.out.println("\t"+c);
            }

            // Display derived list
            if (derivedList.size() > 0)
            {
                System.out.println("The following inherited classes will also be evolved:");
            }
            // The contains check drops duplicates collected from several requested classes. The
            // header above is printed whenever derivedList is non-empty, even if every entry turns
            // out to be a duplicate.
            for (String child : derivedList)
            {
                if (!classList.contains(child))
                {
                    classList.add(child);
                    System.out.println("\t"+child);
                }
            }

            // Display base list
            if (baseList.size() > 0)
            {
                System.out.println("The following base classes will also be evolved:");
            }
            // Base classes are appended after the subclasses, so registration later runs through
            // requested classes, then subclasses, then bases, in that order.
            for (String child : baseList)
            {
                if (!classList.contains(child))
                {
                    classList.add(child);
                    System.out.println("\t" + child);
                }
            }

            // Commit temporary session
            tempSession.commit();
            // The temporary session is committed, left and terminated here, so the finally block's
            // isTerminated check skips it on the normal path.
            tempSession.leave();
            tempSession.terminate();

            // Compute the cache sizes in pages for the main session
            int memory = graphProperties.getIntegerProperty("InitialCacheSizeKb", new Integer(pagesize * 100 / 1024).toString());
            // With the defaults the page counts do not depend on the page size. For a page size of
            // 8192, the default is 800 KB, which gives 100 data pages. The default for
            // the index count likewise gives 500 pages. An explicit setting is in kilobytes and is
            // converted to bytes before integer division, so any value below one page gives 0 pages.
            int dataPageCount = (int)((long)memory * 1024 / pagesize);
            memory = graphProperties.getIntegerProperty("MaximumCacheSizeKb", new Integer(pagesize * 500 / 1024).toString());
            int indexPageCount = (int)((long)memory * 1024 / pagesize);

            // Start the main session
            mainSession = new Session(dataPageCount, indexPageCount, "Simple Schema Upgrade Utility: Main Session");
            mainSession.setLockConflictInfo(true);
            mainSession.setAllowUnregisterableTypes(true);
            mainSession.setMrowMode(0x0);
            mainSession.setRecoveryAutomatic(true);
            mainSession.setOpenMode(2);
            // Unlike the temporary session, this session uses wait option 0.
            mainSession.setWaitOption(0);
            mainSession.setUseIndex(true);
            mainSession.upgrade();
            // Registered the same way as the temporary session so the index helpers can find graph
            // session data through Session.getCurrent().
            graph.getOrCreateSessionData(mainSession);

            // Get the file descriptor
            mainSession.begin();
            mainSession.getFD();

            // Get all existing GraphIndex index data
            ArrayList<IndexDescription> descriptions = dropGraphIndexes(graph, classList);

            // This commit also makes the graph index drops done in dropGraphIndexes permanent, not
            // only the inventory the message below mentions.
            mainSession.commit();

            System.out.println("Committed after taking inventory of GraphIndex indexes.");

            // Begin transaction to update schema and objects
            mainSession.begin();

            // Now get all database WU locks
            CommonToolMethods.lockAllDatabases();

            // Drop generic and Lucene indexes on removed fields
            dropGenericIndexes(graph);
            dropLuceneIndexes(graph);

            mainSession.commit();

            // Enables the registration of new classes
            con.getSchemaPolicy().setChangeClassAllowed(true);

            // Begin transaction to update schema and objects
            mainSession.begin();

            System.out.println("\nRegistering new classes...");

            // Now get all database WU locks
            CommonToolMethods.lockAllDatabases();

            // Registers the requested classes together with the subclasses and base classes that
            // were appended to classList.
            for (String className : classList)
            {
                System.out.println("\nRegistering class: "+className);

                // Register the class with the schema
                con.registerClass(className);
            }

            mainSession.commit();

            System.out.println("Committed changes to schema.");

            mainSession.begin();

            System.out.println("\nUpgrading objects in database...");

            // Each transaction in the main session takes all database locks again right after
            // begin.
            CommonToolMethods.lockAllDatabases();

            // Convert all persistent objects to new class versions
            mainSession.getFD().upgradeObjects(false);

            mainSession.commit();

            System.out.println("Committed upgrades to database objects.");

            // When no graph index was dropped, no extra transaction is started.
            if (descriptions.size() > 0)
            {
                // Begin mainSession to add indexes back to graph
                mainSession.begin();

                // Add index descriptions back to graph
                rebuildGraphIndexes(graph, descriptions);

                mainSession.commit();

                System.out.println("Committed new GraphIndex indexes.");
            }

            System.out.println("\nFinished!");
        }
        catch (ConfigurationException e)
        {
            throw new GraphToolException(e.getMessage(), e);
        }
        catch (LockNotGrantedException lockE)
        {
            // A refused lock is reported with a hint to close other users of the database,
            // followed by the formatted details of the lock exception.
            StringBuilder err = new StringBuilder("Please ensure that nobody is accessing the database before running this tool.");
            err.append(FileUtils.lineSeparator());
            err.append(ObjectivityUtilities.formatObjyRuntimeException(lockE));
            throw new GraphToolException(err.toString(), lockE);
        }
        finally
		{
            // Runs on success as well as failure. The terminated, joined and open checks prevent
            // abort from being called on a session that was already terminated or is not joined to
            // this thread.
            if (tempSession != null && !tempSession.isTerminated() && tempSession.isJoined() && tempSession.isOpen())
                tempSession.abort();

            if (mainSession != null && !mainSession.isTerminated() && mainSession.isJoined() && mainSession.isOpen())
            {
                mainSession.abort();
            }
            else
            if (mainSession != null && mainSession.isOpen())
            {
                System.err.println("Could not abort session... Please run the oocleanup tool");
            }
        }
    }

    /**
     * Drops each Lucene index whose indexed fields are all missing from the class on the
     * classpath. The check uses getField, which finds only public fields but includes inherited
     * ones. For example, with fields {a, b} and only b missing, exceptionCount is 1, not 2, so the
     * index is kept; a record with no fields gives 0 == 0 and is dropped.
     */
    private static void dropLuceneIndexes(GraphDatabase graph) throws GraphToolException
    {
        try
        {
            System.out.println("\nLooking for LuceneIndex indexes...");
            String className = null;
            String[] fields = null;
            // Records for every class are scanned, not only the classes being evolved.
            List<LuceneIndexRecord> luceneRecords = IndexAdmin.getAllLuceneIndexRecords();
            for (LuceneIndexRecord lr : luceneRecords)
            {
                className = lr.getClassName();
                fields = lr.getIndexedFields();

                // Check to see if class and field still exist
                Class indexedClass = Class.forName(className);
                if (indexedClass == null)
                {
                    System.err.println("Could not resolve class: "+className+" ...skipping it.");
                    continue;
                }

                int exceptionCount = 0;
                for (String fieldName : fields)
                {
                    try
                    {
                        indexedClass.getField(fieldName);
                    }
                    catch (NoSuchFieldException nsfe)
                    {
                        exceptionCount++;
                    }
                }
                // If none of the fields in the index exist then drop the index
                if (exceptionCount == fields.length)
                {
                    // The drop needs the index's writer open. This tool's session has no graph
                    // transaction for IndexManager.beginLuceneWriter, so the session's own Lucene
                    // transaction opens it and ends it after the drop.
                    LuceneTransaction writer = SolneVia.getSessionData(Session.getCurrent()).getSessionIndexData().getLuceneManager().getTransactionForIndexName(lr.getIndexName());
                    writer.openIndexWriter();
                    try
                    {
                        // The index is looked up by class and index name, and the writer is ended
                        // in finally even if the drop fails.
                        graph.getIndexManager().getLuceneIndex(lr.getClassName(), lr.getIndexName()).drop();
                    }
                    finally
                    {
                        writer.endTransaction();
                    }
                }
            }
        }
        catch (GraphRuntimeException e)
        {
            // On failure the current session is aborted when possible, so the caller's transaction
            // is rolled back before the wrapped exception reaches run.
            Session session = Session.getCurrent();
            if (session != null && !session.isTerminated() && session.isJoined() && session.isOpen())
            {
                session.abort();
            }
            else
            {
                System.err.println("Could not abort session... Please run the oocleanup tool");
            }
            throw new GraphToolException(e.getMessage(), e);
        }
        catch (ClassNotFoundException e)
        {
            Session session = Session.getCurrent();
            if (session != null && !session.isTerminated() && session.isJoined() && session.isOpen())
            {
                session.abort();
            }
            else
            {
                System.err.println("Could not abort session... Please run the oocleanup tool");
            }
            throw new GraphToolException(e.getMessage(), e);
        }
        catch (IndexException e)
        {
            Session session = Session.getCurrent();
            if (session != null && !session.isTerminated() && session.isJoined() && session.isOpen())
            {
                session.abort();
            }
            else
            {
                System.err.println("Could not abort session... Please run the oocleanup tool");
            }
            throw new GraphToolException(e.getMessage(), e);
        }
        catch (IOException e)
        {
            // Unlike the other catch paths, an IOException is wrapped without aborting the session
            // here; the finally block in run still applies.
            throw new GraphToolException(e.getMessage(), e);
        }
    }

    /**
     * Drops each generic index whose single field is no longer declared by its class on the
     * classpath. getDeclaredField looks at fields of any access declared in the class itself but
     * not in superclasses. Like the Lucene pass, it scans records for every class, not only the
     * evolved ones.
     */
    private static void dropGenericIndexes(GraphDatabase graph) throws GraphToolException
    {
        try
        {
            System.out.println("\nLooking for GenericIndex indexes...");
            String className = null;
            String fieldName = null;
            List<GenericIndexRecord> recordList = IndexAdmin.getAllGenericIndexRecords();
            for (GenericIndexRecord g : recordList)
            {
                className = g.getClassName();
                fieldName = g.getFieldName();

                // Check to see if class and field still exist
                Class indexedClass = Class.forName(className);
                if (indexedClass == null)
                {
                    System.err.println("Could not resolve class: " + className + " ...skipping it.");
                    continue;
                }
                else
                {
                    try
                    {
                        // Check to see that the field still exists
                        indexedClass.getDeclaredField(fieldName);

                        // Everything looks OK... Do not drop
                    } catch (NoSuchFieldException nsfe)
                    {
                        // Field no longer exists... drop this generic index
                        graph.getIndexManager().getGenericIndexByName(g.getIndexName()).drop();
                    }
                }
            }
        }
        catch (GraphRuntimeException e)
        {
            // Aborts the current session when possible, then wraps the error, the same way as in
            // the Lucene pass.
            Session session = Session.getCurrent();
            if (session != null && !session.isTerminated() && session.isJoined() && session.isOpen())
            {
                session.abort();
            }
            else
            {
                System.err.println("Could not abort session... Please run the oocleanup tool");
            }
            throw new GraphToolException(e.getMessage(), e);
        }
        catch (ClassNotFoundException e)
        {
            Session session = Session.getCurrent();
            if (session != null && !session.isTerminated() && session.isJoined() && session.isOpen())
            {
                session.abort();
            }
            else
            {
                System.err.println("Could not abort session... Please run the oocleanup tool");
            }
            throw new GraphToolException(e.getMessage(), e);
        }
        catch (IndexException e)
        {
            Session session = Session.getCurrent();
            if (session != null && !session.isTerminated() && session.isJoined() && session.isOpen())
            {
                session.abort();
            }
            else
            {
                System.err.println("Could not abort session... Please run the oocleanup tool");
            }
            throw new GraphToolException(e.getMessage(), e);
        }
    }

    /**
     * Re-adds the graph indexes removed before the upgrade, this time checking the fields against
     * the schema just registered rather than against Java reflection. An index is re-added only
     * when every field is found among the resolved class's attributes, including inherited ones.
     * Otherwise a warning is printed.
     */
    private static void rebuildGraphIndexes(GraphDatabase graph, ArrayList<IndexDescription> descriptions) throws GraphToolException
    {
        System.out.println("\nTrying to rebuild GraphIndex indexes...");
        String indexName = null;
        String indexedClass = null;
        String[] fields = null;
        String[] objectPlacers = null;
        String objectPlacer = null;
        boolean uniqueness = false;
        String uniqueString = null;
        try
        {
            for (IndexDescription r : descriptions)
            {
                indexName = r.getIndexName();
                indexedClass = r.getIndexedClass();
                fields = r.getIndexedFields();
                objectPlacers = r.getObjectPlacers();
                ArrayList<String> objPlacers = objectPlacers != null ? new ArrayList<String>(Arrays.asList(objectPlacers)) : new ArrayList<String>();
                // Placer choice: {"Foo","Bar"} gives "Foo", {"Foo","Vertex"} gives null, and a
                // null or empty array gives null. So a placer is passed only when neither Vertex
                // nor Edge appears.
                objectPlacer = null;
                // Use the first placer unless the placers include Vertex or Edge
                if (objectPlacers != null && objectPlacers.length != 0 && !objPlacers.contains("Vertex") && !objPlacers.contains("Edge"))
                    objectPlacer = objectPlacers[0];
                uniqueness = r.isUnique();

                uniqueString = "unique";
                // The label is used only in the two messages below.
                if (!uniqueness)
                    uniqueString = "non-unique";

                // Try to resolve the class before re-adding this index
                d_Class clazz = d_Module.top_level().resolve_class(indexedClass, 0);

                // Check to see if all of the fields still exist within this class
                boolean fieldFound = false;
                // fieldFound is reset for each field, and the loop stops at the first missing one.
                // It therefore ends true only when all fields were found; an index with no fields
                // leaves it false and gets the warning.
                for (String fieldName : fields)
                {
                    fieldFound = false;
                    Iterator<d_Attribute> iter = clazz.attributes_plus_inherited();
                    while (iter.hasNext())
                    {
                        d_Attribute a = iter.next();
                        if (a.name().equals(fieldName))
                        {
                            // Field was found
                            fieldFound = true;
                        }
                    }
                    // If any of the fields were not found then we will not re-add the index
                    if (!fieldFound)
                        break;
                }
                // If the field exists then we will try to re-add the index
                if (fieldFound)
                {
                    System.out.println("\tAdding "+uniqueString+" GraphIndex named "+indexName+" on field(s) "+joinStrings(fields,  ", ")+" for class "+indexedClass+" with objectPlace name: "+objectPlacer);
                    // Failures for a single index are printed and the loop moves on, so one
                    // failing index does not stop the others from being re-added or the
                    // transaction from committing.
                    try
                    {
                        Class.forName(indexedClass);
                        graph.getIndexManager().addGraphIndex(indexName, indexedClass, fields, uniqueness, objectPlacer);
                    }
                    catch (ClassNotFoundException cnfe)
                    {
                        System.err.println("Could not find class "+indexedClass);
                        System.err.println("Exception: "+cnfe.getMessage());
                        cnfe.printStackTrace();
                    }
                    catch (IndexException ie)
                    {
                        System.err.println("Exception: "+ie.getMessage());
                        ie.printStackTrace();
                    }
                }
                else
                {
                    System.out.println("\t**WARNING: Not adding "+uniqueString+" GraphIndex named "+indexName+" on field(s) "+joinStrings(fields, ", ")+" for class "+indexedClass+" with objectPlacer names: "+joinStrings(objectPlacers, ", "));
                }
            }
        }
        catch (GraphRuntimeException e)
        {
            // Only a graph runtime failure aborts the session and ends the rebuild.
            Session session = Session.getCurrent();
            if (session != null && !session.isTerminated() && session.isJoined() && session.isOpen())
            {
                session.abort();
            }
            else
            {
                System.err.println("Could not abort session... Please run the oocleanup tool");
            }
            throw new GraphToolException(e.getMessage(), e);
        }
    }

    /**
     * Finds every graph index whose indexed class is one of the evolved classes or a subclass of
     * one, then drops all of them in the caller's transaction and returns their descriptions for
     * rebuildGraphIndexes. Matching uses Class.forName on both names, so each evolved class and
     * each indexed class must be loadable from the classpath.
     */
    private static ArrayList<IndexDescription> dropGraphIndexes(GraphDatabase graph, ArrayList<String> classList) throws GraphToolException
    {
        String indexedClass = null;
        boolean uniqueness = false;
        String uniqueString = null;
        try
        {
            // Gather meta data about all graph indexes
            IndexDescription[] descriptions = graph.getIndexManager().listAllGraphIndexes();

            ArrayList<IndexDescription> descriptorList = new ArrayList<IndexDescription>();
            // List all Graph indexes that apply to the classes we are about to update
            System.out.println("\nLooking for GraphIndex indexes...");
            // All matches are collected before any drop, so the list returned by
            // listAllGraphIndexes is not changed while it is being read.
            for (IndexDescription d : descriptions)
            {
                indexedClass = d.getIndexedClass();

                // An index can match several evolved classes, for example a class and one of its
                // base classes. It is recorded once, at the first match.
                for (String name : classList)
                {
                    // We need to drop any GraphIndex index that is defined on a class that we are evolving
                    if (Class.forName(name).isAssignableFrom(Class.forName(indexedClass)))
                    {
                        // Keep the description for re-adding after the upgrade
                        descriptorList.add(d);

                        uniqueness = d.isUnique();

                        uniqueString = "unique";
                        if (!uniqueness)
                            uniqueString = "non-unique";

                        System.out.println("  Found " + uniqueString + " GraphIndex index named \"" + d.getIndexName() + "\" on fields " + joinStrings(d.getIndexedFields(), ", ") + " in class " + d.getIndexedClass() + " with objectPlacer names: " + joinStrings(d.getObjectPlacers(), ", "));
                        break;
                    }
                }
            }
            // Drop the indexes that were found
            if (descriptorList.size() > 0)
            {
                System.out.println("\nRemoving GraphIndex indexes...");
            }
            for (IndexDescription rec : descriptorList)
            {
                System.out.println("  Dropping GraphIndex index named: " + rec.getIndexName());
                // Indexes are dropped by name alone; the kept description holds class, fields,
                // uniqueness and placers for re-adding later.
                graph.getIndexManager().dropGraphIndex(rec.getIndexName());
            }

            return descriptorList;
        }
        catch (GraphRuntimeException e)
        {
            // Aborts the current session when possible, so the drops made so far are rolled back
            // with the transaction.
            Session session = Session.getCurrent();
            if (session != null && !session.isTerminated() && session.isJoined() && session.isOpen())
            {
                session.abort();
            }
            else
            {
                System.err.println("Could not abort session... Please run the oocleanup tool");
            }
            throw new GraphToolException(e.getMessage(), e);
        }
        catch (ClassNotFoundException e)
        {
            Session session = Session.getCurrent();
            if (session != null && !session.isTerminated() && session.isJoined() && session.isOpen())
            {
                session.abort();
            }
            else
            {
                System.err.println("Could not abort session... Please run the oocleanup tool");
            }
            throw new GraphToolException(e.getMessage(), e);
        }
        catch (IndexException e)
        {
            // An IndexException is wrapped without aborting the session; the finally block in run
            // handles that.
            System.err.println("IndexException occured");
            throw new GraphToolException(e);
        }
    }

    /**
     * Joins with the delimiter only between elements, so {"a","b","c"} with ", " gives "a, b, c".
     * A null or empty array gives "", which lets callers pass getObjectPlacers() results that may
     * be null.
     */
    private static String joinStrings(String[] array, String delimiter)
    {
        if (array == null || array.length == 0)
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++)
        {
            sb.append(array[i]);
            if (! (array.length-1 == i))
                sb.append(delimiter);
        }
        return sb.toString();
    }

    private static void printHelp()
    {
        // Index 1 of the stack trace is normally this method's own frame, so its class name is
        // this tool's class, which is then used as the main class in the usage lines.
        String className = Thread.currentThread().getStackTrace()[1].getClassName();
        System.out.println("Usage:");
        System.out.println("  java [-classpath newJar]"+CommonToolMethods.pathSep+"[igLibDir]"+CommonToolMethods.fileSep+"solnevia.jar"+CommonToolMethods.pathSep+"[igLibDir]"+CommonToolMethods.fileSep+"oojava.jar]");
        System.out.println("    "+className);
        System.out.println("      "+CLASSES+" fullClassName  \tComma (w/o whitespace) separated list of fully qualified class names surrounded by quotations");
        System.out.println("      "+CONFIG+" propertyFile    \tPath to the properties file for this graph database");
        System.out.println("      "+GRAPH+" graphName    \tName of the graph database");
        System.out.println("\nDescription:");
        System.out.println("  This application will upgrade the classes listed in the "+CLASSES+" argument according to the java definition in your classpath.");
        System.out.println("\nExample:");
        // The example quotes the class list so the shell passes it as one argument.
        System.out.println("  java -classpath test1.jar "+className+" \\\n    "+CLASSES+" \"com.myprogram.Foo,com.myprogram.Bar\" "+CONFIG+" test.properties "+GRAPH+" MyTestGraph");
    }
}
