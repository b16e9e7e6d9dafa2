// Stand-in for the host object-database API: an administration tool run in-process: the federation tools the
// project runs (createfd, deletefd, importplacement, createcontainers, liststorage, lockmonitor, cleanupfd) and
// the index tools (addkeyspecification, addindexspecification, addindex, dropindex, deleteindexspecification,
// deletekeyspecification, listindexes). Key and index specifications and the indexes per object placer are kept
// as the lines listindexes prints, in "<fdName>.idx" next to the boot file, read and written under a file lock.
package com.objy.db.internal.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import com.objy.db.app.Session;
import com.objy.db.app.ooFDObj;
import com.objy.db.app.ooObj;
import com.objy.pm.NonSessionConnection;

public class Tool
{
    static final Set<String> NAMES = new HashSet<String>(Arrays.asList("createfd", "deletefd", "importplacement",
            "createcontainers", "liststorage", "lockmonitor", "cleanupfd", "addkeyspecification",
            "addindexspecification", "addindex", "dropindex", "deleteindexspecification", "deletekeyspecification",
            "listindexes"));
    static final String DEFAULT_PLACEMENT = "IG.pmd";
    /** The placers of the default placement model that get an index added without an objectplacer switch. */
    static final String[] AUTO_PLACERS = { "Vertex", "Edge" };
    private static final String KEY = "keyspecification";
    private static final String SPEC = "indexspecification";
    private static final String INDEX = "index";
    private static final Object INDEX_FILE_LOCK = new Object();

    private final String name;

    Tool(String name)
    {
        this.name = name;
    }

    public void execute(ToolParameters parameters, StringToolOutputSink output)
    {
        if (name.equals("createfd"))
        {
            String dir = parameters.get("fddirpath");
            File boot = new File(dir, parameters.get("fdname") + ".boot");
            if (!new File(dir).isDirectory())
                output.err("The directory " + dir + " does not exist.");
            else if (boot.exists())
                output.err("The federation " + boot + " already exists.");
            else
            {
                // Only the directory, name and page size are read; any other createfd option given
                // in parameters is ignored here, where the host's tool applies it to the new
                // federation.
                ooFDObj.create(boot, parameters.get("fdname"), Long.parseLong(parameters.get("pagesize")));
                output.out("Created federation " + boot);
            }
            return;
        }
        File boot = new File(parameters.get("bootfile"));
        if (!boot.isFile())
        {
            output.err("The boot file " + boot + " does not exist.");
            return;
        }
        // The index tools only edit these text lines and run the uniqueness checks on them, and
        // build no index structure in the federation, unlike the host's tools, which store
        // specifications and indexes in the federation itself.
        if (name.endsWith("specification") || name.endsWith("index") || name.equals("listindexes"))
        {
            indexTool(indexFile(boot), parameters, output);
        }
        else if (name.equals("deletefd"))
        {
            indexFile(boot).delete();
            ooFDObj.remove(boot);
            output.out("Deleted federation " + boot);
        }
        else if (name.equals("importplacement"))
        {
            String model = parameters.get("infile");
            // The model file is only checked for existence and is never read, and the default
            // model name passes even without a file; the import only adds the placement container,
            // whereas the host's tool loads the model's placers into the federation.
            if (!DEFAULT_PLACEMENT.equals(model) && !new File(model).isFile())
                output.err("The placement model " + model + " does not exist.");
            else
            {
                placementContainer();
                output.out("Imported placement model " + model + ": objects are placed by class and relation.");
            }
        }
        else if (name.equals("createcontainers"))
            output.out("Default placers place into containers made on demand; none made ahead.");
        else if (name.equals("liststorage"))
        {
            // One storage location is always listed, the local host and the boot file's folder,
            // whatever storage the federation's databases actually use.
            output.out("+----------------------------------------");
            output.out("| Storage location: " + ooFDObj.localHost() + " " + boot.getAbsoluteFile().getParent());
            output.out("+----------------------------------------");
            output.out("");
        }
        else if (name.equals("lockmonitor"))
        {
            output.out(" UID HostID PID TransID APID M T FdbID DbID OclID");
            for (String row : ooFDObj.lockRows(boot))
                output.out(row);
        }
        else if (name.equals("cleanupfd"))
        {
            String transaction = parameters.get("transaction");
            if (ooFDObj.cleanupTransaction(boot, Long.parseLong(transaction)))
                output.out("Released the locks of transaction " + transaction + ".");
            else
                output.err("Invalid value for the transaction ID " + transaction + ": it holds no locks.");
        }
    }

    /** Makes the container of the placement configuration objects, #1-4-1-1, in the caller's transaction or its own. */
    private static void placementContainer()
    {
        Session caller = Session.getCurrent();
        if (caller != null && caller.isOpen())
        {
            caller.getFD().addPlacementContainer();
            return;
        }
        Session session = new Session("importplacement");
        try
        {
            session.begin();
            session.getFD().addPlacementContainer();
            session.commit();
        }
        finally
        {
            session.terminate();
            if (caller != null)
                caller.join();
        }
    }

    private static File indexFile(File boot)
    {
        Properties properties = new Properties();
        try
        {
            InputStream in = new FileInputStream(boot);
            properties.load(in);
            in.close();
        }
        catch (IOException e)
        {
            throw new ToolException("Cannot read the boot file " + boot + ": " + e);
        }
        return new File(boot.getAbsoluteFile().getParentFile(), properties.getProperty("fdName") + ".idx");
    }

    /** Reads the index file, runs the tool on its lines and writes them back when they changed, all under a lock. */
    private void indexTool(File file, ToolParameters parameters, StringToolOutputSink output)
    {
        synchronized (INDEX_FILE_LOCK)
        {
            RandomAccessFile raf = null;
            FileLock lock = null;
            try
            {
                raf = new RandomAccessFile(file, "rw");
                lock = raf.getChannel().lock();
                byte[] bytes = new byte[(int) raf.length()];
                raf.readFully(bytes);
                List<String[]> items = items(bytes);
                String error = runIndexTool(items, parameters, output);
                if (error != null)
                    output.err(error);
                else if (!name.equals("listindexes"))
                {
                    StringBuilder text = new StringBuilder();
                    for (String[] item : items)
                        text.append(join(item, " ")).append('\n');
                    raf.setLength(0);
                    raf.write(text.toString().getBytes("UTF-8"));
                }
            }
            catch (IOException e)
            {
                output.err("Cannot use the index file " + file + ": " + e);
            }
            finally
            {
                try
                {
                    if (lock != null)
                        lock.release();
                    if (raf != null)
                        raf.close();
                }
                catch (IOException e)
                {
                    // the file is written before the lock is released
                }
            }
        }
    }

    private static List<String[]> items(byte[] bytes) throws IOException
    {
        List<String[]> items = new ArrayList<String[]>();
        for (String line : new String(bytes, "UTF-8").split("\n"))
            if (!line.trim().isEmpty())
                items.add(line.trim().split(" "));
        return items;
    }

    /**
     * Stand-in extra, run at commit: describes two objects with the same key under a unique index of the
     * federation of boot, of a class that one of the changed objects is of; null when there are none.
     */
    public static String duplicateInUniqueIndex(File boot, Collection<ooObj> changed) throws IOException
    {
        if (changed.isEmpty())
            return null;
        File file = indexFile(boot);
        if (!file.isFile())
            return null;
        List<String[]> items = items(Files.readAllBytes(file.toPath()));
        for (String[] spec : items)
        {
            if (!spec[0].equals(SPEC) || !Boolean.parseBoolean(spec[3]) || !indexed(items, spec[1]))
                continue;
            String[] keySpec = find(items, KEY, spec[2]);
            for (ooObj object : changed)
            {
                if (isA(object.getClass(), keySpec[2]))
                {
                    String duplicate = duplicateKey(keySpec);
                    if (duplicate != null)
                        return "The unique index " + spec[1] + " refuses a duplicate key: " + duplicate;
                    break;
                }
            }
        }
        return null;
    }

    /** Changes items as the tool says; returns the error, or null when it succeeded. */
    private String runIndexTool(List<String[]> items, ToolParameters parameters, StringToolOutputSink output)
    {
        if (name.equals("listindexes"))
        {
            for (String[] item : items)
                output.out(join(item, " "));
            return null;
        }
        if (name.equals("addkeyspecification"))
        {
            String keyName = parameters.get("name");
            if (find(items, KEY, keyName) != null)
                return "The key specification " + keyName + " already exists.";
            String className = parameters.get("class");
            Class<?> type;
            try
            {
                type = NonSessionConnection.forName(className);
            }
            catch (ClassNotFoundException e)
            {
                return "The class " + className + " is not in the schema.";
            }
            for (String attribute : parameters.get("attribute").split(","))
                if (field(type, attribute) == null)
                    return "The class " + className + " has no attribute " + attribute + ".";
            items.add(new String[] { KEY, keyName, className, parameters.get("attribute") });
            output.out("Added key specification " + keyName);
            return null;
        }
        if (name.equals("addindexspecification"))
        {
            String specName = parameters.get("name");
            if (find(items, SPEC, specName) != null)
                return "The index specification " + specName + " already exists.";
            if (find(items, KEY, parameters.get("keyspecification")) == null)
                return "No key specification named " + parameters.get("keyspecification") + ".";
            items.add(new String[] { SPEC, specName, parameters.get("keyspecification"),
                    Boolean.toString(parameters.has("isunique")) });
            output.out("Added index specification " + specName);
            return null;
        }
        if (name.equals("deleteindexspecification") || name.equals("deletekeyspecification"))
        {
            String kind = name.equals("deleteindexspecification") ? SPEC : KEY;
            String[] item = find(items, kind, parameters.get("name"));
            if (item == null)
                return "No " + kind + " named " + parameters.get("name") + ".";
            for (String[] user : items)
                if (kind.equals(SPEC) ? user[0].equals(INDEX) && user[1].equals(item[1])
                        : user[0].equals(SPEC) && user[2].equals(item[1]))
                    return "The " + kind + " " + item[1] + " is still used by " + join(user, " ") + ".";
            items.remove(item);
            output.out("Deleted " + kind + " " + item[1]);
            return null;
        }
        String specName = parameters.get("indexspecification");
        String[] spec = find(items, SPEC, specName);
        if (spec == null)
            return "No index specification named " + specName + ".";
        List<String> placers = parameters.get("objectplacer") != null ? Arrays.asList(parameters.get("objectplacer"))
                : Arrays.asList(AUTO_PLACERS);
        if (name.equals("dropindex"))
        {
            boolean dropped = false;
            for (int i = items.size() - 1; i >= 0; i--)
            {
                String[] item = items.get(i);
                if (item[0].equals(INDEX) && item[1].equals(specName) && placers.contains(item[2]))
                {
                    items.remove(i);
                    dropped = true;
                }
            }
            if (!dropped)
                return "The index " + specName + " is not in the object placer " + placers + ".";
            output.out("Dropped index " + specName);
            return null;
        }
        for (String[] item : items)
            if (item[0].equals(INDEX) && item[1].equals(specName) && placers.contains(item[2]))
                return "The index " + specName + " already exists in the object placer " + item[2] + ".";
        if (Boolean.parseBoolean(spec[3]))
        {
            String duplicate = duplicateKey(find(items, KEY, spec[2]));
            if (duplicate != null)
                return "The unique index " + specName + " cannot be added: " + duplicate;
        }
        for (String placer : placers)
            items.add(new String[] { INDEX, specName, placer });
        output.out("Added index " + specName + " to " + placers);
        return null;
    }

    /** Describes two objects of the key specification's class with the same key, or null when the keys are unique. */
    private static String duplicateKey(String[] keySpec)
    {
        Class<?> type;
        try
        {
            type = NonSessionConnection.forName(keySpec[2]);
        }
        catch (ClassNotFoundException e)
        {
            return "the class " + keySpec[2] + " cannot be loaded.";
        }
        String[] attributes = keySpec[3].split(",");
        Session session = Session.getCurrent();
        Session own = session == null ? new Session("addindex") : null;
        try
        {
            Map<List<Object>, ooObj> seen = new HashMap<List<Object>, ooObj>();
            for (ooObj object : (own != null ? own : session).getFD().instancesOf(type))
            {
                List<Object> key = new ArrayList<Object>();
                for (String attribute : attributes)
                    key.add(field(object.getClass(), attribute).get(object));
                ooObj other = seen.put(key, object);
                if (other != null)
                    return "the objects " + other.getOid().getString() + " and " + object.getOid().getString()
                            + " have the same key " + key + ".";
            }
            return null;
        }
        catch (IllegalAccessException e)
        {
            return e.toString();
        }
        finally
        {
            if (own != null)
                own.terminate();
        }
    }

    private static boolean indexed(List<String[]> items, String specName)
    {
        for (String[] item : items)
            if (item[0].equals(INDEX) && item[1].equals(specName))
                return true;
        return false;
    }

    private static boolean isA(Class<?> type, String className)
    {
        for (Class<?> c = type; c != null; c = c.getSuperclass())
            if (c.getName().equals(className))
                return true;
        return false;
    }

    private static Field field(Class<?> type, String attribute)
    {
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            for (Field f : c.getDeclaredFields())
            {
                if (f.getName().equals(attribute))
                {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    private static String[] find(List<String[]> items, String kind, String itemName)
    {
        for (String[] item : items)
            if (item[0].equals(kind) && item[1].equals(itemName))
                return item;
        return null;
    }

    private static String join(String[] values, String separator)
    {
        StringBuilder text = new StringBuilder();
        for (String value : values)
            text.append(text.length() > 0 ? separator : "").append(value);
        return text.toString();
    }
}
