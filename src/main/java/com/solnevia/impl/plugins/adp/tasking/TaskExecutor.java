/*
 * Runs placement work for the ADP plugin on one daemon thread that owns a private Objectivity
 * Session, so callers hand work to that thread instead of using the session themselves. The
 * constructor builds the session synchronously on that thread and then queues loading of the
 * persistent placement object from the named database. Each public operation wraps a task in
 * RetriableTask and submits it to the same thread. The caller then blocks up to the configured
 * timeout, leaving its own session while it waits and rejoining it afterwards. Because the
 * executor has a single thread, queued jobs run in submission order, so initialization, placement
 * loading, tasks and the final terminate never overlap.
 */
package com.solnevia.impl.plugins.adp.tasking;

import com.solnevia.ConfigurationException;
import com.solnevia.StorageException;
import com.solnevia.impl.GraphProperties;
import com.solnevia.impl.plugins.adp.ContainerHandle;
import com.solnevia.impl.plugins.adp.ContainerListener;
import com.solnevia.impl.plugins.adp.PipelineContainerHandle;
import com.solnevia.impl.plugins.adp.PlacementException;
import com.solnevia.impl.plugins.adp.StorageContainerHandle;
import com.solnevia.impl.plugins.adp.config.StoragePreference;
import com.solnevia.impl.plugins.adp.persistent.PersistentPlacement;
import com.solnevia.impl.plugins.adp.pipelining.DatabasePipelineRecord;
import com.solnevia.impl.plugins.adp.pipelining.PipelineMonitorReport;
import com.solnevia.impl.util.DaemonThreadFactory;
import com.solnevia.impl.util.RetriableTask;
import com.objy.db.TransactionInProgressException;
import com.objy.db.app.Session;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskExecutor
{
	final static Logger logger = LoggerFactory.getLogger(TaskExecutor.class);
		
	private String _adpDbName = null;
	private String _adpPlacementName = null;
	
	private static final String SESSION_NAME = "ig-adp-task";
	private static final int DEFAULT_SESSION_LOCK_WAIT = -1;
	private static final int DEFAULT_ADP_TASK_RETRIES = 5;
	/**
	 * In milliseconds, matching the MILLISECONDS unit used in processADPTask; 600000 ms is ten
	 * minutes.
	 */
	private static final int DEFAULT_TASK_TIMEOUT = 600000;
	/**
	 * In seconds; shutdown waits this long for queued work and session termination to finish.
	 */
	private static final int SHUTDOWN_TIMEOUT = 60;
	/**
	 * Page bounds passed to the Session constructor in initialize, minimum first and maximum
	 * second.
	 */
	private static final int ADP_SESSION_MAX_PAGES = 5000;
	private static final int ADP_SESSION_MIN_PAGES = 50;

	/**
	 * Single-threaded, so every use of _session happens on its one worker thread and in submission
	 * order.
	 */
	private ExecutorService _executor = null;
	private Session _session = null;
	private int _sessionWait = DEFAULT_SESSION_LOCK_WAIT;
	private int _taskRetries = DEFAULT_ADP_TASK_RETRIES;
	private int _taskTimeout = DEFAULT_TASK_TIMEOUT;
	private PersistentPlacement _placement = null;
	private ContainerListener _containerListener = null;
	/**
	 * Set by loadPlacement when loading fails, so getPlacement can report why the placement is
	 * missing; stays null until then.
	 */
	private Exception _initError = null;
	
	/**
	 * Each setting is read from props and defaults to the field's initial value turned into a
	 * string; for example, without Placement.Distributed.TaskRetries the retry count stays 5.
	 */
	public TaskExecutor(String dbName, String placementName, ContainerListener conListener, GraphProperties props) throws ConfigurationException
	{
		_executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
		_adpDbName = dbName;
		_adpPlacementName = placementName;
		_containerListener = conListener;
		_sessionWait = props.getIntegerProperty("Placement.Distributed.LockWait", Integer.valueOf(_sessionWait).toString());
		_taskRetries = props.getIntegerProperty("Placement.Distributed.TaskRetries", Integer.valueOf(_taskRetries).toString());
		_taskTimeout = props.getIntegerProperty("Placement.Distributed.TaskTimeout", Integer.valueOf(_taskTimeout).toString());

		// initialize placement session (or throw an init exception)
		Future<?> future = _executor.submit(new Runnable() { public void run () { initialize(); } });
		try
		{
			// Blocks until initialize has run, so a session-creation failure surfaces as a
			// constructor exception rather than inside a later task.
			future.get();
		}
		catch (InterruptedException ex)
		{
			// The executor is stopped before throwing, so its thread does not outlive a failed
			// constructor.
			_executor.shutdownNow();
			throw StorageException.ERROR_CREATING_PLACEMENT(null);
		}
		catch (ExecutionException ex)
		{
			_executor.shutdownNow();
			throw StorageException.ERROR_CREATING_PLACEMENT(ex.getCause());
		}
		// Not awaited, so the constructor returns before the placement is loaded; any task
		// submitted later still queues behind this job on the same thread.
		_executor.submit(new Runnable() { public void run () { loadPlacement(); } });
	}
	
	/**
	 * Queues terminate behind any pending tasks, stops new submissions and waits up to
	 * SHUTDOWN_TIMEOUT seconds; completed becomes true only when the thread finishes in time.
	 */
	public void shutdown()
	{
		boolean completed = false;
		
		if (!_executor.isShutdown())
		{
			try
			{
				logger.debug("Shutting down ADP Task Executor");
				// Submitted before shutdown() because the executor rejects new work afterwards; a
				// concurrent shutdown makes this submit throw RejectedExecutionException.
				_executor.submit(new Runnable() { public void run () { terminate(); } });
				
				_executor.shutdown();
				completed = _executor.awaitTermination(SHUTDOWN_TIMEOUT, TimeUnit.SECONDS);
			}
			catch (InterruptedException ex)
			{
				logger.warn("ADP Task Executor shut down timed out");
				try
				{
					// Interruption while waiting forces an immediate stop, which interrupts the
					// running job and drops the queued ones.
					_executor.shutdownNow();
				}
				catch (Exception ex2)
				{
					logger.warn("ADP Task Executor cannot shut down");
				}
			}
			catch (RejectedExecutionException ex)
			{
				logger.warn("ADP Task Executor rejected shut down");
			}
		}
		if (!completed)
		{
			logger.warn("ADP shut down timed out and did not complete");
		}
	}
	
	/**
	 * Runs on the executor thread; if a transaction is still in progress, the exception is logged
	 * instead of propagated.
	 */
	private void terminate()
	{
		try
		{
			_session.terminate();
		}
		catch (TransactionInProgressException ex)
		{
			logger.warn("Transaction in process while trying to terminate ADP session");
		}
	}
	
	/**
	 * Runs on the executor thread, so the Session is created on the same thread that later begins
	 * transactions on it.
	 */
	private void initialize()
	{
		_session = new Session(ADP_SESSION_MIN_PAGES, ADP_SESSION_MAX_PAGES, SESSION_NAME);
		_session.setIteratorSkipInternal(false);
		_session.setWaitOption(_sessionWait);
		// open mode used by the placement session
		_session.setOpenMode(2);
		logger.debug("ADP Task Executor started...");
	}
	
	protected Session getPlacementSession()
	{
		return _session;
	}
	
	protected int getSessionLockWait()
	{
		return _sessionWait;
	}
	
	/**
	 * Throws with the stored load error as its cause whenever the placement is null, which is the
	 * case if loadPlacement failed or has not run yet.
	 */
	protected PersistentPlacement getPlacement()
	{
		if (_placement == null)
		{
			throw StorageException.ERROR_CREATING_PLACEMENT(_initError);
		}
		return _placement;
	}
	
   /* ADP Tasks */
	public StorageContainerHandle replaceLockedContainer(Session leaveSession, StorageContainerHandle lockedContainer) throws PlacementException
	{
		// Once the executor is shut down this returns null without doing any work; otherwise the
		// task is given the container listener before it runs.
		StorageContainerHandle replacement = null;
		
		if (!_executor.isShutdown())
		{
			ReplaceLockedContainerTask replace = new ReplaceLockedContainerTask(lockedContainer);
			replace.setContainerListener(_containerListener);
			replacement = processADPTask(replace, leaveSession);
		}
		return replacement;
	}
	
	public StorageContainerHandle replaceFullContainer(Session leaveSession, StorageContainerHandle fullContainer) throws PlacementException
	{
		StorageContainerHandle replacement = null;
		
		if (!_executor.isShutdown())
		{
			ReplaceFullContainerTask replace = new ReplaceFullContainerTask(fullContainer);
			replace.setContainerListener(_containerListener);
			replacement = processADPTask(replace, leaveSession);
		}
		return replacement;
	}
	
	public StorageContainerHandle getGroupContainer(Session leaveSession, String groupName) throws PlacementException
	{
		StorageContainerHandle replacement = null;
		
		if (!_executor.isShutdown())
		{
			GetContainerTask replace = new GetContainerTask(groupName);
			replace.setContainerListener(_containerListener);
			replacement = processADPTask(replace, leaveSession);
		}
		return replacement;
	}
	
	public Collection<ContainerHandle> getAllGroupContainers(Session leaveSession, String groupName) throws PlacementException
	{
		Collection<ContainerHandle> containers = null;
		
		if (!_executor.isShutdown())
		{
			containers = processADPTask(new GetAllGroupContainers(groupName), leaveSession);
		}
		return containers;
	}
	
	public void clearAllGroupData(Session leaveSession, String groupName) throws PlacementException
	{
		if (!_executor.isShutdown())
		{
			processADPTask(new ClearAllGroupData(groupName), leaveSession);
		}
	}
	
	public Collection<DatabasePipelineRecord> getDatabasePipelineRecords() throws PlacementException
	{
		// Starts as an empty set, so a shut-down executor yields an empty collection rather than
		// null.
		Collection<DatabasePipelineRecord> records = Collections.emptySet();
		
		if (!_executor.isShutdown())
		{
			// Passes no session, so processADPTask skips the leave and rejoin steps.
			records = processADPTask(new GetDatabasePipelineRecords(), null);
		}
		return records;
	}
	
	public PipelineContainerHandle getPipelineContainer(Session leaveSession, long pipelineId) throws PlacementException
	{
		PipelineContainerHandle pipeCon = null;
		
		if (!_executor.isShutdown())
		{
			pipeCon = processADPTask(new GetPipelineInputContainerTask(pipelineId), leaveSession);
		}
		return pipeCon;
	}
	
	public PipelineContainerHandle replaceFullPipelineContainer(Session leaveSession, PipelineContainerHandle fullPipelineContainer) throws PlacementException
	{
		PipelineContainerHandle pipeCon = null;
		
		if (!_executor.isShutdown())
		{
			pipeCon = processADPTask(new ReplaceFullPipelineContainerTask(fullPipelineContainer), leaveSession);
		}
		return pipeCon;
	}
	
	public PipelineContainerHandle getPipelineWork(Session leaveSession, String database, StoragePreference storage, long segmentLocalizedId) throws PlacementException
	{
		PipelineContainerHandle pipeCon = null;
		
		if (!_executor.isShutdown())
		{
			pipeCon = processADPTask(new GetPipelineWorkContainerTask(database, storage, segmentLocalizedId), leaveSession);
		}
		return pipeCon;
	}
	
	public void completedPipelineWork(Session leaveSession, String database, PipelineContainerHandle completedContainer) throws PlacementException
	{
		if (!_executor.isShutdown())
		{
			processADPTask(new CompletePipelineWorkTask(database, completedContainer), leaveSession);
		}
	}
	
	public PipelineMonitorReport monitorPipelines(Session leaveSession, String database, int maxStaleSeconds, int limit, boolean killStale) throws PlacementException
	{
		PipelineMonitorReport report = null;
		
		if (!_executor.isShutdown())
		{
			report = processADPTask(new MonitorPipelinesTask(database, maxStaleSeconds, limit, killStale), leaveSession);
		}
		return report;
	}
	
	/* execution */
	private <T> T processADPTask(final ADPTask<T> task, Session leaveSession) throws PlacementException
	{
		// Stays null only if the task itself returns null; every failure path throws instead.
		T result = null;
		
		// make the task aware of the task executor
		task.setTaskEnvironment(this, leaveSession, Thread.currentThread().getId());
		
		// if there's a session for the current thread it should be detached
		// from the thread to prevent contention with the placement session
		if (leaveSession != null)
		{
			leaveSession.leave();
		}
		
		try
		{
			// The retry wrapper is submitted as one job, so the timeout below covers all attempts
			// together; the retry count defaults to 5.
			RetriableTask<T> rtask = new RetriableTask<>(task, _taskRetries);
			// Blocks the caller for up to _taskTimeout milliseconds; with the default of 600000, a
			// task still running after ten minutes raises TASK_TIMEOUT here.
			result = _executor.submit(rtask).get(_taskTimeout, TimeUnit.MILLISECONDS);
		}
		catch (TimeoutException ex)
		{
			logger.warn("ADP Task Timeout - timeout while processing {} task on thread {}", task.getClass().getSimpleName(), task.getRequestingThreadId());
			throw PlacementException.TASK_TIMEOUT(task.getClass().getSimpleName(), task.getRequestingThreadId());
		}
		catch (InterruptedException ex)
		{
			logger.warn("ADP Task Interrupted - interrupted while processing {} task on thread {}", task.getClass().getSimpleName(), task.getRequestingThreadId());
			throw PlacementException.TASK_INTERRUPTED(task.getClass().getSimpleName(), task.getRequestingThreadId());
		}
		catch (ExecutionException ex)
		{
			// A PlacementException thrown by the task reaches the caller unchanged; anything else
			// is wrapped with the task's class name and requesting thread id.
			if (ex.getCause() instanceof PlacementException)
			{
				throw (PlacementException)ex.getCause();
			}
			else
			{
				logger.warn("Unexpected ADP Task Exception - processing {} task on thread {}", task.getClass().getSimpleName(), task.getRequestingThreadId());
				throw PlacementException.TASK_UNEXPECTED(task.getClass().getSimpleName(), task.getRequestingThreadId(), ex.getCause());
			}
		}
		finally
		{
			if (leaveSession != null)
			{
				// Rejoins the caller's session on every path, including timeout and failure, so
				// the caller has its session back before any exception propagates.
				leaveSession.join();
			}
		}
		return result;
	}
	
	/* placement */
	private void loadPlacement()
	{
		try
		{
			_session.setWaitOption(getSessionLockWait());
			_session.setOpenMode(2);
			logger.debug("ADP startup loading existing placement config");
			_session.begin();
			// Finds the database named _adpDbName in the federation, then the object named
			// _adpPlacementName inside it, and casts that object to the placement type.
			_placement = (PersistentPlacement)(Session.getCurrent().getFD().lookupDB(_adpDbName).lookupObj(_adpPlacementName));
			_session.commit();
		}
		catch (Exception ex)
		{
			logger.error("ADP failed to load existing placement config : {}", ex.getMessage());
			
			_placement = null;
			// Kept for getPlacement, which later throws with this exception as the cause.
			_initError = ex;
			return;
		}
		finally
		{
			// Aborts any transaction still open, which is the case when the lookup failed between
			// begin and commit.
			if (_session.isOpen())
			{
				_session.abort();
			}
		}
	}
}
