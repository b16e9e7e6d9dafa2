// Stand-in for the host object-database API: the process's open connection to a federation.
package com.objy.db.app;

import java.util.Map;

public class Connection
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public static Connection current() { throw new UnsupportedOperationException(ISSUE); }

    public static void addShutdownHook(ShutdownListener listener) { throw new UnsupportedOperationException(ISSUE); }

    public static void enableConfiguration(boolean enable, String filePath)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public static void setFileCount(int count) { throw new UnsupportedOperationException(ISSUE); }

    public static void setLoggingOptions(int traceMode, boolean useStdError, boolean sessionOnly, String logDirectory,
                                         String logFileName)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public boolean isOpen() { throw new UnsupportedOperationException(ISSUE); }

    public void close() { throw new UnsupportedOperationException(ISSUE); }

    public String getBootFilePath() { throw new UnsupportedOperationException(ISSUE); }

    public SchemaPolicy getSchemaPolicy() { throw new UnsupportedOperationException(ISSUE); }

    public void registerClass(String className) { throw new UnsupportedOperationException(ISSUE); }

    public void registerClass(String className, Map<String, String> fieldNames)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public void setSchemaClassName(String javaClassName, String schemaClassName)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public void createSessionPool(String poolName, int softLimit, int hardLimit, int initialCachePages,
                                  int maxCachePages, int cacheOption, boolean hotMode, int lockWait, int sessionWait)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public Session getSessionFromPool(String poolName, String sessionName)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public void returnSessionToPool(Session session) { throw new UnsupportedOperationException(ISSUE); }

    public void setAMSUsage(int usage) { throw new UnsupportedOperationException(ISSUE); }

    public void setThreadPolicy(int policy) { throw new UnsupportedOperationException(ISSUE); }

    public void setMainLogListener(LogListener listener) { throw new UnsupportedOperationException(ISSUE); }

    public void setUserClassLoader(ClassLoader loader) { throw new UnsupportedOperationException(ISSUE); }

    public void useContextClassLoader(boolean use) { throw new UnsupportedOperationException(ISSUE); }
}
