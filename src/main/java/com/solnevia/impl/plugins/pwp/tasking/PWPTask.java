/*
 * Base for units of work run on the TaskExecutor thread. setTaskEnvironment must be called before
 * call(), because the placement, the session and the default lock wait are all read through the
 * attached executor. Subclasses use the helpers to set the session mode, write-lock objects by
 * long oid and look up groups by name. Debug pairs are stored only while debug logging is on and
 * are printed by logDebugData.
 */
package com.solnevia.impl.plugins.pwp.tasking;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pwp.PlacementException;
import com.solnevia.impl.plugins.pwp.persistent.PersistentGroup;
import com.solnevia.impl.plugins.pwp.persistent.PersistentPlacement;
import com.objy.db.app.Session;
import com.objy.db.app.ooId;
import com.objy.db.util.ooMap;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PWP tasks are unit blocks of work that can run in the context of the PWP Daemon.
 *
 * @param <T> the result type of the task
 */
public abstract class PWPTask<T> implements Callable<T>
{
	protected static final Logger logger = LoggerFactory.getLogger(PWPTask.class);
	/**
	 * Set only through setTaskEnvironment; the placement and session getters would fail on a null
	 * executor.
	 */
	private TaskExecutor _executor;
	protected Session _requestingSession;
	protected int _priority;
	protected long _requestingThreadId = 0;

	/**
	 * Created on the first write made with debug logging enabled, so it stays null, and
	 * logDebugData prints nothing, when debug is off.
	 */
	private HashMap<String, String> _debugData = null;

	/**
	 * Turns the long oid into an ooId and stores its string form under the key.
	 */
	protected void writeDebugInfo(String key, long oid) {
		if (logger.isDebugEnabled()) {
			ooId oid2 = ObjectivityUtilities.getOidFromLong(oid);
			writeDebugInfo(key, oid2.getString());
		}
	}

	protected void writeDebugInfo(String key, String value) {
		if (logger.isDebugEnabled()) {
			if (_debugData == null) {
				_debugData = new HashMap<String, String>();
			}
			// A repeated key replaces the earlier value.
			_debugData.put(key,  value);
		}
	}

	public void logDebugData() {
		if (_debugData != null) {
			logger.debug("ADP Task Debug Info : {}", this.getClass().getSimpleName());
			for (String s : _debugData.keySet()) {
				logger.debug("\t{} : {}", s, _debugData.get(s));
			}
		}
	}

	@Override
	public abstract T call() throws Exception;

	/**
	 * The lock is taken first and the object is resolved afterwards, so the object handed back is
	 * already write-locked in the current session.
	 */
	protected Object obtainWriteLockForPlacementObject(long objectOid)
	{
		Session session = getPlacementSession();
		ooId oid = ObjectivityUtilities.getOidFromLong(objectOid);
		ObjectivityUtilities.doAtomicWriteLockForObject(session, oid);
		return session.getFD().objectFrom(oid);
	}

	/**
	 * Throws UNKNOWN_STORAGE_GROUP when the name is not in the placement's group map. A group that
	 * is found is fetched before being returned.
	 */
	protected PersistentGroup getGroupByName(String groupName) throws PlacementException
	{
		PersistentGroup group = null;
		ooMap groups = getPlacement().getGroups();
		if (groups.isMember(groupName)) {
			group = (PersistentGroup) groups.lookup(groupName);
			group.fetch();
		} else {
			throw PlacementException.UNKNOWN_STORAGE_GROUP(groupName);
		}
		return group;
	}

	/**
	 * Records the requesting thread's id for log and error messages; the priority is not set here.
	 */
	protected void setTaskEnvironment(TaskExecutor frame, Session requestingSession, long requestingThreadId)
	{
		_executor = frame;
		_requestingSession = requestingSession;
	    _requestingThreadId = requestingThreadId;
	}

	protected void setPlacementSessionMode(int lockWait, int openMode, int mrowMode)
	{
		Session session = getPlacementSession();
		session.setWaitOption(lockWait);
		session.setOpenMode(openMode);
		session.setMrowMode(mrowMode);
	}

	/**
	 * Delegates to the executor, which throws ERROR_CREATING_PLACEMENT if the placement failed to
	 * load.
	 */
	public PersistentPlacement getPlacement()
	{
		return _executor.getPlacement();
	}

	public Session getPlacementSession()
	{
		return _executor.getPlacementSession();
	}

	public int getDefaultLockWait()
	{
		return _executor.getSessionLockWait();
	}

	public Session getRequestingSession()
	{
		return _requestingSession;
	}

	public long getRequestingThreadId()
	{
		return _requestingThreadId;
	}

	public int getPriority()
	{
		return _priority;
	}

	public void setPriority(int priority)
	{
		_priority = priority;
	}

}
