package com.solnevia.impl.plugins.pbp.tasking;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pbp.PlacementException;
import com.solnevia.impl.plugins.pbp.persistent.PersistentGroup;
import com.solnevia.impl.plugins.pbp.persistent.PersistentPlacement;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineQueueingService;
import com.objy.db.app.Session;
import com.objy.db.app.ooId;
import com.objy.db.util.ooMap;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all tasks that are submitted to the placement worker for processing
 * by the pipeline backed placement plugin.
 * 
 *
 * @param <T> the type of the result associated with the task.
 */
public abstract class PBPTask<T> implements Callable<T>
{
	/**
	 * One static logger named after PBPTask, used by subclasses that do not declare their own.
	 */
	protected static final Logger logger = LoggerFactory.getLogger(PBPTask.class);

	// The requesting thread id
	protected long _requestingThreadId = 0;

	// The session from the requesting thread
	protected Session _requestingSession;

	// The executor that will be used by the task
	private TaskExecutor _executor;

	// The priority associated with the task
	protected int _priority;

	// Holds debug data for task when debug logging is enabled
	private HashMap<String,String> _debugData = null;


	/**
	 * Add a piece of data to the local data collection which will be used when debug
	 * logging is enabled for logging feedback to the caller. Data should be minimal
	 * in size and to the point as it only used at debug level.
	 * 
	 * @param dataKey identifies the piece of data
	 * @param dataValue the data itself
	 */
	protected void writeDebugInfo(String dataKey, long dataValue)
	{
		// The id is converted to a string only when debug logging is on, so the conversion is
		// skipped otherwise.
		if(logger.isDebugEnabled())
		{
			writeDebugInfo(dataKey,ObjectivityUtilities.getOidFromLong(dataValue).getString());
		}
	}

	/**
	 * Add a piece of data to the local data collection which will be used when debug
	 * logging is enabled for logging feedback to the caller. Data should be minimal
	 * in size and to the point as it only used at debug level.
	 * 
	 * @param dataKey identifies the piece of data
	 * @param dataValue the data itself
	 */
	protected void writeDebugInfo(String dataKey, String dataValue)
	{
		if(logger.isDebugEnabled())
		{
			// Created lazily, so logDebugData logs nothing for a task that never recorded data. A
			// repeated key replaces the earlier value.
			if(_debugData == null)
			{
				_debugData = new HashMap<>();
			}
			_debugData.put(dataKey,dataValue);
		}
	}

	/**
	 * Log debug data for the task.
	 */
	public void logDebugData()
	{
		if(_debugData != null)
		{
			logger.debug("ADP Task Debug Info : {}", getClass().getSimpleName());
			// HashMap gives no fixed order, so lines may appear in any order.
			for(String key: _debugData.keySet())
			{
				logger.debug("\t{} : {}", key, _debugData.get(key));
			}
		}
	}

	@Override
	public abstract T call() throws Exception;

	/**
	 * Needs an open transaction on the placement session. The lock is taken before the object is
	 * fetched so the returned object is read under the write lock.
	 */
	protected Object obtainWriteLockForPlacementObject(long oid)
	{
		final Session placementSession = getPlacementSession();
		final ooId id = ObjectivityUtilities.getOidFromLong(oid);
		ObjectivityUtilities.doAtomicWriteLockForObject(placementSession, id);

		return placementSession.getFD().objectFrom(id);
	}

	/**
	 * This method can be used to get the oid of the pipline initialization lock from
	 * the root object of a specific placement map.
	 * 
	 * @param session holds the transaction.
	 * 
	 * @return the oid of the pipeline initializatio lock.
	 */
	protected ooId getPipelineInitializationLockId(Session session)
	{
		int defaultLockWait = getDefaultLockWait();
		// This also changes the placement session's mode, so callers must set their own mode again
		// before their next transaction.
		setPlacementSessionMode(defaultLockWait, 1, 8);

		ooId lockIdOid = null;

		try {
			session.begin();

			// Get the long value which identifies the pipeline initialization lock
			// and then convert it to an Objectivity oid.
			lockIdOid = ObjectivityUtilities.getOidFromLong(getPlacement().getPipelineLockId());

			session.commit();
		}
		finally
		{
			if(session.isOpen())
			{
				// Aborts only when commit was not reached. The oid is returned for use in a later
				// transaction.
				session.abort();
			}
		}
		return lockIdOid;
	}

	/**
	 * Find a PersistentGroup by name.
	 *
	 * @param targetGroupName is the target group name.
	 * @return the group for the given group name.
	 * @throws PlacementException if the group does not exist.
	 */
	protected PersistentGroup getGroupByName(String targetGroupName) throws PlacementException
	{
		PersistentGroup targetGroup = null;

		ooMap groups = getPlacement().getGroups();

		if(groups.isMember(targetGroupName))
		{
			targetGroup = (PersistentGroup) groups.lookup(targetGroupName);
			// Fetches the group so its fields are loaded before it is returned.
			targetGroup.fetch();
		}
		else
		{
			throw PlacementException.UNKNOWN_STORAGE_GROUP(targetGroupName);
		}

		return targetGroup;
	}

	/**
	 * Internal method used to set the environment that the task will execute within.
	 *
	 * @param executor the executor which will execute the task.
	 * @param session Objectivity session that is associated with the task.
	 * @param requestThreadId id of the thread which originated the request that
	 * resulted in this task being created.
	 */
	protected void setTaskEnvironment(TaskExecutor executor, Session session, long requestThreadId)
	{
		// Must be called before any getter that goes through the executor; those getters
		// dereference it.
		_executor = executor;
		_requestingSession = session;
		_requestingThreadId = requestThreadId;
	}

	/**
	 * Set the mode of the placement session used by this task.
	 *
	 * @param lockWaitInSeconds is the amount of time to wait for obtaining locks.
	 * @param openMode Objectivity session open mode.
	 * @param mrowMode Objectivity session mrow mode.
	 */
	protected void setPlacementSessionMode(int lockWaitInSeconds, int openMode, int mrowMode)
	{
		// Callers set the mode between transactions, before begin().
		Session placementSession = getPlacementSession();

		placementSession.setWaitOption(lockWaitInSeconds);
		placementSession.setOpenMode(openMode);
		placementSession.setMrowMode(mrowMode);
	}

	/**
	 * Get the placement map that the task worker will use while processing the
	 * task.
	 *
	 * @return PersistentPlacement instance.
	 */
	public PersistentPlacement getPlacement()
	{
		return _executor.getPlacement();
	}

	/**
	 * Get the Objectivity queuing service that the worker will use to enqueue
	 * targets against a specific pipeline.
	 *
	 * @param oid must be the oid of a PersistentPipeline.
	 * @return queuing service instance.
	 */
	public PipelineQueueingService getQueueService(long oid)
	{
		return _executor.getQueueService(oid);
	}

	/**
	 * Get the session which the worker will use to access/update the placement map.
	 *
	 * @return the placement session.
	 */
	public Session getPlacementSession()
	{
		return _executor.getPlacementSession();
	}

	/**
	 * Get the default lock wait value that the worker will use to begin or restore a
	 * session.
	 *
	 * @return lock wait value in seconds.
	 */
	public int getDefaultLockWait()
	{
		return _executor.getSessionLockWait();
	}

	/**
	 * Get the session on the thread which requested this task.
	 *
	 * @return session on the requesting thread.
	 */
	public Session getRequestingSession()
	{
		return _requestingSession;
	}

	/**
	 * Get the id of the thread which requested this task.
	 *
	 * @return the id of the thread which requested this task.
	 */
	public long getRequestingThreadId()
	{
		return _requestingThreadId;
	}

	/**
	 * Get the priority associated with this task.
	 *
	 * @return the priority.
	 */
	public int getPriority()
	{
		return _priority;
	}

	/**
	 * Set the priority associated with this task.
	 *
	 * @param priority the priority that is associated with this task.
	 */
	public void setPriority(int priority)
	{
		_priority = priority;
	}
}
