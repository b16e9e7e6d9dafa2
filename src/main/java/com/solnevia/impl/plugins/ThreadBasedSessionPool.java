package com.solnevia.impl.plugins;

import com.solnevia.ConfigurationException;
import com.solnevia.StorageException;
import com.solnevia.impl.GraphProperties;
import com.solnevia.impl.ObjectivityUtilities;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.Connection;
import com.objy.db.app.Session;

/**
 * A SessionPool implementation that provides Sessions based upon which thread is requesting them.
 * If the thread currently has a Session associated with it in this pool, that Session is returned.
 * If there is not a Session associated with the thread, then the Objectivity database will create a
 * new Session for that thread and add it to the pool.
 */
public class ThreadBasedSessionPool implements SessionPool
{
    /**
     * All threads share one pool of this name. It is created once per configured instance.
     */
    private static final String POOL_NAME = "SolneViaThreadBasedPool";
    private static final String CONFIGURATION_SCOPE = "SessionPool.ThreadBasedSessionPool";

    private static final String KEY_POOL_SOFT_LIMIT               = "SizeSoftLimit";
    private static final String DEFAULT_POOL_SOFT_LIMIT           = "5";
    private static final String KEY_POOL_HARD_LIMIT               = "SizeHardLimit";
    private static final String DEFAULT_POOL_HARD_LIMIT           = "10";
    private static final String KEY_POOL_INITIAL_CACHE            = "InitialCacheSizeKb";
    private static final String DEFAULT_POOL_INITIAL_CACHE        = "20000";
    private static final String KEY_POOL_MAX_CACHE                = "MaximumCacheSizeKb";
    private static final String DEFAULT_POOL_MAX_CACHE            = "250000";
    private static final long MIN_POOL_MAX_CACHE_SIZE             = 70000; // In Kb.
    private static final String KEY_POOL_SESSION_WAIT             = "SessionWaitTime";
    private static final String DEFAULT_POOL_SESSION_WAIT         = "-1";
    private static final String KEY_POOL_LOCK_WAIT                = "LockWaitTime";
    private static final String DEFAULT_POOL_LOCK_WAIT            = "0";
    private static final String KEY_POOL_HOT_MODE                 = "HotMode";
    private static final String DEFAULT_POOL_HOT_MODE             = "false";
	private Connection  connection = null;

    /**
     * Constructor
     */
    public ThreadBasedSessionPool()
    {
        // right now there is nothing to do here...
    }

    /* (non-Javadoc)
     * @see com.solnevia.impl.plugins.SessionPool#configure(com.objy.db.app.Connection, com.solnevia.impl.GraphProperties)
     */
    @Override
    public synchronized void configure(Connection primaryConnection, GraphProperties graphConfig) throws ConfigurationException, StorageException
    {
        // The first connection and configuration win. Later calls are ignored, even when they pass
        // different values.
        if (connection != null) {
            // Already configured. Just return.
            return;
        }
        GraphProperties poolProperties = null;
        try {
            poolProperties = graphConfig.getScopedProperties(CONFIGURATION_SCOPE);

            // First, we need to get the current page size of the database, using a temporary session.
            // The session pool's cache sizes are given in pages, while the caller specifies them in Kb,
            // so the page size is needed to convert between the two.
			Session tSession = new Session(ObjectivityUtilities.SMALL_SESSION_MIN_PAGES, ObjectivityUtilities.SMALL_SESSION_MAX_PAGES, "ThreadBasedSessionPool_Setup");
			int pageSizeBytes;
			try {
				tSession.setAllowUnregisterableTypes(true); // This is to make sure we don't get an exception upon begin().
				tSession.begin();
				pageSizeBytes = (int)tSession.getFD().getPageSize();
				tSession.commit();
			}
			finally {
				if (tSession.isOpen()) {
					tSession.abort();
				}
				// The temporary session is terminated before the pool is created, so it holds nothing
				// afterwards.
				tSession.terminate();
			}

			// Now get the properties describing the pool
            int poolSoftLimit = poolProperties.getIntegerProperty(KEY_POOL_SOFT_LIMIT, DEFAULT_POOL_SOFT_LIMIT);
            int poolHardLimit = poolProperties.getIntegerProperty(KEY_POOL_HARD_LIMIT, DEFAULT_POOL_HARD_LIMIT);
            // The value is widened to long so that Kb * 1024 cannot overflow int. For example,
            // 3000000 Kb * 1024 = 3072000000, which is above Integer.MAX_VALUE.
            long initialCacheSizeKb = poolProperties.getIntegerProperty(KEY_POOL_INITIAL_CACHE, DEFAULT_POOL_INITIAL_CACHE);
            long maxCacheSizeKb = poolProperties.getIntegerProperty(KEY_POOL_MAX_CACHE, DEFAULT_POOL_MAX_CACHE);
            int poolLockTime = poolProperties.getIntegerProperty(KEY_POOL_LOCK_WAIT, DEFAULT_POOL_LOCK_WAIT);
            int poolSessionTime = poolProperties.getIntegerProperty(KEY_POOL_SESSION_WAIT, DEFAULT_POOL_SESSION_WAIT);
            boolean poolHotMode = poolProperties.getBooleanProperty(KEY_POOL_HOT_MODE, DEFAULT_POOL_HOT_MODE);

            // The maximum is checked against the initial size first, then against the 70000 Kb
            // floor. The defaults, 20000 and 250000, pass both checks.
            if (maxCacheSizeKb < initialCacheSizeKb) {
                throw ConfigurationException.PROPERTY_CONFLICT("The " + KEY_POOL_MAX_CACHE + " value [" + maxCacheSizeKb +
                        "] cannot be less than the " + KEY_POOL_INITIAL_CACHE + " value [" + initialCacheSizeKb + "].");
            }

            if (maxCacheSizeKb < MIN_POOL_MAX_CACHE_SIZE) {
                throw ConfigurationException.OUTOFRANGE_CONFIGURATION_VALUE(KEY_POOL_MAX_CACHE, "The value must not be less than " + MIN_POOL_MAX_CACHE_SIZE + "Kb.");
            }

            // For the pool defined values below, we need to convert Kb to pages of the database. 
            int poolInitialCache = (int)(initialCacheSizeKb * 1024 / pageSizeBytes);
            int poolMaxCache = (int)(maxCacheSizeKb * 1024 / pageSizeBytes);


            // The values taken from the properties are the configurable ones for this implementation;
            // the remaining pool settings are hard-coded.
            primaryConnection.createSessionPool(POOL_NAME, poolSoftLimit, poolHardLimit, poolInitialCache, poolMaxCache, 0, poolHotMode, poolLockTime, poolSessionTime);
            connection = primaryConnection;
        }
        catch (ObjyRuntimeException ore) {
            throw new StorageException("Problem creating Objectivity session pool", ore);
        }
    }

    /* (non-Javadoc)
     * @see com.solnevia.impl.plugins.SessionPool#getSession()
     */
    @Override
    public Session getSession()
    {
        // We just return null if the connection is not configured (connection is null).
        return connection == null ? null : connection.getSessionFromPool(POOL_NAME, Long.toString(Thread.currentThread().getId()));
    }

    /* (non-Javadoc)
     * @see com.solnevia.impl.plugins.SessionPool#returnSession(com.objy.db.app.Session)
     */
    @Override
    public void returnSession(Session session)
    {
        connection.returnSessionToPool(session);
    }
}
