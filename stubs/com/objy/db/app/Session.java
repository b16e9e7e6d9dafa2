// Stand-in for the host object-database API: a session, its transactions and its settings. A new session
// is joined to the thread that makes it; a thread has at most one current session.
package com.objy.db.app;

import java.util.HashMap;
import java.util.Map;

import com.objy.db.ObjyRuntimeException;
import com.objy.db.TransactionInProgressException;
import com.objy.db.ooSessionDataNotFound;

public class Session
{
    private static final ThreadLocal<Session> CURRENT = new ThreadLocal<Session>();

    private final Connection connection;
    private final String name;
    private final int cacheInitialPages;
    private final int cacheMaximumPages;
    private final Map<String, SessionData> data = new HashMap<String, SessionData>();
    private volatile boolean open;
    private volatile Thread joinedTo;
    private boolean terminated;
    /** 1 read, 2 update; 0 while never set, which writes as update does. */
    private int openMode;
    /**
     * From here the settings are only stored, and nothing in this stub reads them, while the host
     * applies them to the session's transactions.
     */
    private int mrowMode;
    private int waitOption;
    private boolean lockConflictInfo;
    private boolean allowUnregisterableTypes;
    private boolean iteratorSkipInternal;
    private boolean hotMode;
    private boolean recoveryAutomatic;
    private int indexMode;
    private boolean useIndex;
    private int autoFlushThreshold;
    private ClusterStrategy clusterStrategy;

    public Session(String name)
    {
        this(0, 0, name);
    }

    public Session(int cacheInitialPages, int cacheMaximumPages, String name)
    {
        connection = Connection.current();
        if (connection == null)
            throw new ObjyRuntimeException("No connection is open");
        this.name = name;
        this.cacheInitialPages = cacheInitialPages;
        this.cacheMaximumPages = cacheMaximumPages;
        join();
    }

    public static Session getCurrent()
    {
        return CURRENT.get();
    }

    public Connection getConnection()
    {
        return connection;
    }

    public ooFDObj getFD()
    {
        return connection.fd();
    }

    public void begin()
    {
        if (terminated)
            throw new ObjyRuntimeException("Session " + name + " is terminated");
        if (open)
            throw new TransactionInProgressException("A transaction is already in progress in session " + name);
        open = true;
        try
        {
            getFD().begin(this);
        }
        catch (RuntimeException e)
        {
            open = false;
            throw e;
        }
    }

    public void commit()
    {
        checkOpen();
        // A commit that fails leaves the transaction open, to be aborted.
        getFD().commit(this, false);
        open = false;
    }

    public void abort()
    {
        checkOpen();
        open = false;
        getFD().abort(this);
    }

    public void checkpoint()
    {
        checkOpen();
        getFD().commit(this, true);
    }

    public void checkpoint(int mode)
    {
        // This stub ignores mode and does a plain checkpoint, while the host's checkpoint applies
        // the mode to the locks it keeps after committing.
        checkpoint();
    }

    public boolean isOpen()
    {
        return open;
    }

    public void upgrade()
    {
        // In this stub upgrade only sets the open mode to update; the host's upgrade raises the
        // locks of an open read transaction to update.
        openMode = 2;
    }

    public void join()
    {
        Thread thread = Thread.currentThread();
        if (joinedTo != null && joinedTo != thread)
            throw new ObjyRuntimeException("Session " + name + " is joined to another thread");
        Session previous = CURRENT.get();
        if (previous != null && previous != this && previous.joinedTo == thread)
            previous.joinedTo = null;
        joinedTo = thread;
        CURRENT.set(this);
    }

    public void leave()
    {
        if (CURRENT.get() == this)
            CURRENT.remove();
        joinedTo = null;
    }

    public boolean isJoined()
    {
        return joinedTo != null;
    }

    public void terminate()
    {
        if (open)
            abort();
        leave();
        terminated = true;
    }

    public boolean isTerminated()
    {
        return terminated;
    }

    /**
     * Stand-in extra: runs work in a transaction of a session of its own, opened with openMode (1 read, 2 update),
     * then rejoins the session that was current.
     */
    public static void inOwnTransaction(String name, int openMode, Runnable work)
    {
        Session previous = getCurrent();
        Session own = new Session(name);
        own.setOpenMode(openMode);
        try
        {
            own.begin();
            work.run();
            own.commit();
        }
        finally
        {
            own.terminate();
            if (previous != null)
                previous.join();
        }
    }

    public void openContainers(ooId[] containers, int openMode)
    {
        checkOpen();
        for (ooId oid : containers)
            getFD().lock(oid, openMode);
    }

    public SessionData getSessionData(String key)
    {
        SessionData value = data.get(key);
        if (value == null)
            throw new ooSessionDataNotFound("No session data named " + key);
        return value;
    }

    public void setSessionData(String key, SessionData value)
    {
        data.put(key, value);
    }

    public int getOpenMode()
    {
        return openMode;
    }

    public void setOpenMode(int openMode)
    {
        this.openMode = openMode;
    }

    public void setMrowMode(int mrowMode)
    {
        this.mrowMode = mrowMode;
    }

    public int getWaitOption()
    {
        return waitOption;
    }

    public void setWaitOption(int waitOption)
    {
        this.waitOption = waitOption;
    }

    public void setLockConflictInfo(boolean enable)
    {
        lockConflictInfo = enable;
    }

    public void setAllowUnregisterableTypes(boolean allow)
    {
        allowUnregisterableTypes = allow;
    }

    public void setIteratorSkipInternal(boolean skip)
    {
        iteratorSkipInternal = skip;
    }

    public void setHotMode(boolean hotMode)
    {
        this.hotMode = hotMode;
    }

    public void setRecoveryAutomatic(boolean automatic)
    {
        recoveryAutomatic = automatic;
    }

    public void setIndexMode(int indexMode)
    {
        this.indexMode = indexMode;
    }

    public void setUseIndex(boolean useIndex)
    {
        this.useIndex = useIndex;
    }

    public void setAutoFlushThreshold(int threshold)
    {
        autoFlushThreshold = threshold;
    }

    public int getCacheInitialPages()
    {
        return cacheInitialPages;
    }

    public int getCacheMaximumPages()
    {
        return cacheMaximumPages;
    }

    public void setClusterStrategy(ClusterStrategy strategy)
    {
        clusterStrategy = strategy;
    }

    private void checkOpen()
    {
        if (!open)
            throw new ObjyRuntimeException("No transaction is in progress in session " + name);
    }
}
