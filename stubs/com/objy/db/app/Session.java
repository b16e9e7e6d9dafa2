// Stand-in for the host object-database API: a session, its transactions and its settings.
package com.objy.db.app;

public class Session
{
    private static final String ISSUE = "Host stand-in: store, sessions, transactions, schema and tools";

    public Session(String name) { throw new UnsupportedOperationException(ISSUE); }

    public Session(int cacheInitialPages, int cacheMaximumPages, String name)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public static Session getCurrent() { throw new UnsupportedOperationException(ISSUE); }

    public Connection getConnection() { throw new UnsupportedOperationException(ISSUE); }

    public ooFDObj getFD() { throw new UnsupportedOperationException(ISSUE); }

    public void begin() { throw new UnsupportedOperationException(ISSUE); }

    public void commit() { throw new UnsupportedOperationException(ISSUE); }

    public void abort() { throw new UnsupportedOperationException(ISSUE); }

    public void checkpoint() { throw new UnsupportedOperationException(ISSUE); }

    public void checkpoint(int mode) { throw new UnsupportedOperationException(ISSUE); }

    public boolean isOpen() { throw new UnsupportedOperationException(ISSUE); }

    public void upgrade() { throw new UnsupportedOperationException(ISSUE); }

    public void join() { throw new UnsupportedOperationException(ISSUE); }

    public void leave() { throw new UnsupportedOperationException(ISSUE); }

    public boolean isJoined() { throw new UnsupportedOperationException(ISSUE); }

    public void terminate() { throw new UnsupportedOperationException(ISSUE); }

    public boolean isTerminated() { throw new UnsupportedOperationException(ISSUE); }

    public void openContainers(ooId[] containers, int openMode) { throw new UnsupportedOperationException(ISSUE); }

    public SessionData getSessionData(String name) { throw new UnsupportedOperationException(ISSUE); }

    public void setSessionData(String name, SessionData data) { throw new UnsupportedOperationException(ISSUE); }

    public int getOpenMode() { throw new UnsupportedOperationException(ISSUE); }

    public void setOpenMode(int openMode) { throw new UnsupportedOperationException(ISSUE); }

    public void setMrowMode(int mrowMode) { throw new UnsupportedOperationException(ISSUE); }

    public int getWaitOption() { throw new UnsupportedOperationException(ISSUE); }

    public void setWaitOption(int waitOption) { throw new UnsupportedOperationException(ISSUE); }

    public void setLockConflictInfo(boolean enable) { throw new UnsupportedOperationException(ISSUE); }

    public void setAllowUnregisterableTypes(boolean allow) { throw new UnsupportedOperationException(ISSUE); }

    public void setIteratorSkipInternal(boolean skip) { throw new UnsupportedOperationException(ISSUE); }

    public void setHotMode(boolean hotMode) { throw new UnsupportedOperationException(ISSUE); }

    public void setRecoveryAutomatic(boolean automatic) { throw new UnsupportedOperationException(ISSUE); }

    public void setIndexMode(int indexMode) { throw new UnsupportedOperationException(ISSUE); }

    public void setUseIndex(boolean useIndex) { throw new UnsupportedOperationException(ISSUE); }

    public void setAutoFlushThreshold(int threshold) { throw new UnsupportedOperationException(ISSUE); }

    public int getCacheInitialPages() { throw new UnsupportedOperationException(ISSUE); }

    public int getCacheMaximumPages() { throw new UnsupportedOperationException(ISSUE); }

    public void setClusterStrategy(ClusterStrategy strategy) { throw new UnsupportedOperationException(ISSUE); }
}
