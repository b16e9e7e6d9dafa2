// Stand-in for the host object-database API: the process's open connection to a federation.
package com.objy.db.app;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.objy.db.DatabaseClosedException;
import com.objy.db.DatabaseNotFoundException;
import com.objy.db.DatabaseOpenException;
import com.objy.db.JavaClassNotFoundException;
import com.objy.db.NonPersistentClassException;
import com.objy.db.TransactionInProgressException;

public class Connection
{
    private static volatile Connection current;

    private final File bootFile;
    private final ooFDObj fd;
    private volatile boolean open = true;
    private final Map<String, String> schemaNames = new HashMap<String, String>();
    private final Map<String, List<Session>> pools = new HashMap<String, List<Session>>();
    private final Map<Session, String> poolOf = new IdentityHashMap<Session, String>();
    private final Map<String, int[]> poolSettings = new HashMap<String, int[]>();
    private final SchemaPolicy schemaPolicy = new SchemaPolicy();
    private ClassLoader userClassLoader;
    private boolean useContextClassLoader = true;
    private int amsUsage;
    private int threadPolicy;
    private LogListener logListener;

    private Connection(File bootFile)
    {
        this.bootFile = bootFile;
        this.fd = new ooFDObj(this, bootFile);
    }

    /** Stand-in extra: opens the federation of bootFilePath, or returns the connection already open to it. */
    public static synchronized Connection open(String bootFilePath)
    {
        File boot;
        try
        {
            boot = new File(bootFilePath).getCanonicalFile();
        }
        catch (IOException e)
        {
            throw new DatabaseNotFoundException("Bad boot file path " + bootFilePath + ": " + e);
        }
        if (current != null && current.open)
        {
            if (current.bootFile.equals(boot))
                return current;
            throw new DatabaseOpenException("Another federation is open: " + current.bootFile);
        }
        if (!boot.isFile())
            throw new DatabaseNotFoundException("No boot file " + boot);
        current = new Connection(boot);
        return current;
    }

    public static Connection current()
    {
        Connection connection = current;
        return connection != null && connection.open ? connection : null;
    }

    public static void addShutdownHook(final ShutdownListener listener)
    {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run()
            {
                listener.beforeObjyShutdown();
            }
        });
    }

    /** Configuration files of the host's placement service: the stand-in places objects itself. */
    public static void enableConfiguration(boolean enable, String filePath)
    {
    }

    /** The host's open-file limit: the stand-in keeps one store file per federation. */
    public static void setFileCount(int count)
    {
    }

    /** The host's own logging: the stand-in writes no log. */
    public static void setLoggingOptions(int traceMode, boolean useStdError, boolean sessionOnly, String logDirectory,
                                         String logFileName)
    {
    }

    public boolean isOpen()
    {
        return open;
    }

    public synchronized void close()
    {
        if (!open)
            throw new DatabaseClosedException("The connection is closed");
        Session session = Session.getCurrent();
        if (session != null && session.getConnection() == this && session.isOpen())
            throw new TransactionInProgressException("A transaction is in progress");
        open = false;
    }

    public String getBootFilePath()
    {
        return bootFile.getPath();
    }

    public SchemaPolicy getSchemaPolicy()
    {
        return schemaPolicy;
    }

    /** Enters a persistent class into the federation's schema, in a transaction of its own when none is open. */
    public void registerClass(String className)
    {
        final Class<?> type;
        try
        {
            type = loadClass(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new JavaClassNotFoundException("Class " + className + " cannot be found");
        }
        if (!ooObj.class.isAssignableFrom(type))
            throw new NonPersistentClassException("Class " + className + " is not persistent");
        Runnable enter = new Runnable() {
            public void run()
            {
                com.objy.as.app.d_Module.typeNumberOf(type);
                if (schemaPolicy.isChangeClassAllowed())
                    com.objy.as.app.d_Module.changeClass(type);
            }
        };
        Session session = Session.getCurrent();
        if (session != null && session.isOpen())
            enter.run();
        else
            // read only: a class the schema lacks is entered by the schema in an update transaction of its own
            Session.inOwnTransaction("registerClass", 1, enter);
    }

    /** Field names mapped to other schema classes: the stand-in's fields keep their Java types. */
    public void registerClass(String className, Map<String, String> fieldNames)
    {
        registerClass(className);
    }

    public synchronized void setSchemaClassName(String javaClassName, String schemaClassName)
    {
        schemaNames.put(javaClassName, schemaClassName);
    }

    /** Stand-in extra: the Java class name to schema class name mapping set by setSchemaClassName. */
    public synchronized Map<String, String> getSchemaClassNames()
    {
        return new HashMap<String, String>(schemaNames);
    }

    public synchronized void createSessionPool(String poolName, int softLimit, int hardLimit, int initialCachePages,
                                  int maxCachePages, int cacheOption, boolean hotMode, int lockWait, int sessionWait)
    {
        pools.put(poolName, new ArrayList<Session>());
        poolSettings.put(poolName, new int[] { initialCachePages, maxCachePages, lockWait });
    }

    /** A free session of the pool, or a new one, joined to the calling thread. */
    public Session getSessionFromPool(String poolName, String sessionName)
    {
        Session session = null;
        int[] settings;
        synchronized (this)
        {
            List<Session> free = pools.get(poolName);
            settings = poolSettings.get(poolName);
            if (free == null)
                throw new com.objy.db.ObjyRuntimeException("No session pool " + poolName);
            if (!free.isEmpty())
                session = free.remove(free.size() - 1);
        }
        if (session == null)
        {
            session = new Session(settings[0], settings[1], poolName + ":" + sessionName);
            session.setWaitOption(settings[2]);
            synchronized (this)
            {
                poolOf.put(session, poolName);
            }
        }
        session.join();
        return session;
    }

    public void returnSessionToPool(Session session)
    {
        session.leave();
        synchronized (this)
        {
            List<Session> free = pools.get(poolOf.get(session));
            if (free != null && !free.contains(session))
                free.add(session);
        }
    }

    public void setAMSUsage(int usage)
    {
        amsUsage = usage;
    }

    public void setThreadPolicy(int policy)
    {
        threadPolicy = policy;
    }

    public void setMainLogListener(LogListener listener)
    {
        logListener = listener;
    }

    public synchronized void setUserClassLoader(ClassLoader loader)
    {
        userClassLoader = loader;
    }

    public synchronized void useContextClassLoader(boolean use)
    {
        useContextClassLoader = use;
    }

    ooFDObj fd()
    {
        if (!open)
            throw new DatabaseClosedException("The connection is closed");
        return fd;
    }

    /** Stand-in extra: loads a stored class by name: the user class loader first, then the context loader, then this one. */
    public Class<?> loadClass(String className) throws ClassNotFoundException
    {
        ClassLoader user;
        boolean context;
        synchronized (this)
        {
            user = userClassLoader;
            context = useContextClassLoader;
        }
        if (user != null)
        {
            try
            {
                return Class.forName(className, false, user);
            }
            catch (ClassNotFoundException e)
            {
                // try the next loader
            }
        }
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        if (context && contextLoader != null)
        {
            try
            {
                return Class.forName(className, false, contextLoader);
            }
            catch (ClassNotFoundException e)
            {
                // try the next loader
            }
        }
        return Class.forName(className, false, Connection.class.getClassLoader());
    }

    /** The class to scan for; a class that cannot be loaded matches nothing (Void). */
    Class<?> scanClass(String className)
    {
        try
        {
            return loadClass(className);
        }
        catch (ClassNotFoundException e)
        {
            return Void.class;
        }
    }
}
