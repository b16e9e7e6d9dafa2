package com.solnevia.impl.plugins.pbp.tasking;

import com.solnevia.StorageException;
import com.solnevia.impl.ObjectivityTools;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pbp.persistent.PersistentGroup;
import com.solnevia.impl.plugins.pbp.persistent.PersistentPipeline;
import com.solnevia.impl.plugins.pbp.pipelining.DatabasePipelineRecord;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineAgentHandle;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineAgentProfile;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineMonitorReport;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineReportEntry;
import com.solnevia.impl.util.LockMonitorInfo;
import com.objy.db.LockNotGrantedException;
import com.objy.db.app.Connection;
import com.objy.db.app.Session;
import com.objy.db.internal.Query;
import com.objy.db.internal.tools.ToolException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This task is executed by the placement worker for the purpose of producing
 * status information about the pipelines that are currently in existence on
 * this local database.
 *
 */
public class MonitorPipelinesTask extends PBPTask<PipelineMonitorReport>
{
	// Time-out constants
	private static final int MINUTES = 60000;
	/**
	 * Added to the larger of the agent's report interval and the processing timeout to get the
	 * reap limit.
	 */
	private static final int DEFAULT_ADD_PROCESSING_TIMEOUT = 5*MINUTES;
	/**
	 * Gap between the two lock-monitor samples that decide whether a timed-out agent is still
	 * working.
	 */
	private static final int DEFAULT_ACTIVE_TIMEOUT	= 2*MINUTES;

	// 10 minutes
	private static final long MAX_EXCEPTION_TIME_DIFF = 10*MINUTES;

	// Monitor state
	private int _pipelineLockTimeout;
	private int _processingTimeout;
	private String _agentId = null;
	private boolean _debug = false;
	private int _maxCleanupRetries;

	/**
	 * Create a MonitorPipelinesTask with a specific time-out value for locking operations. The lock
	 * wait time is expressed in milliseconds. However, Objectivity requires this value to be specified
	 * in units of seconds. Therefore, the value will be converted to seconds (by dividing by 1000) before
	 * it is used; any fraction of a second is dropped.
	 *
	 * @param agentId The requsting agent.
	 * @param processTimeout Maximum allowed time between profile updates.
	 * @param lockTimeout The maximum time (in milliseconds) that this task is allowed
	 * to wait when obtaining locks.
	 * @param maxCleanupRetries number of retries when reclaiming the locks of an inactive agent.
	 * @param debug set to true for debug operation.
	 */
	public MonitorPipelinesTask(String agentId, int processTimeout, int lockTimeout, int maxCleanupRetries, boolean debug)
	{
		// Convert the lock wait time from milliseconds to seconds.
		_pipelineLockTimeout = lockTimeout / 1000;
		// Kept in milliseconds, unlike the lock wait, because it is compared with wall-clock
		// differences.
		_processingTimeout = processTimeout;
		_agentId = agentId;
		_debug = debug;
		_maxCleanupRetries = maxCleanupRetries;
	}

	/**
	 * Create a task for collecting statistics about the pipelines present on the local database.
	 *
	 * @return a report containing the results of performing this task.
	 */
	@Override
	public PipelineMonitorReport call()
	{
		// Every exit path returns this report, including the outer failure path.
		final PipelineMonitorReport report = new PipelineMonitorReport();
		// Keyed by agent id. A later profile with the same id replaces an earlier one.
		Map<String,PipelineAgentHandle> handles = new HashMap<String,PipelineAgentHandle>();

		final Session placementSession = getPlacementSession();

		try
		{
			// Begin a read transaction using the default lock wait.
			setPlacementSessionMode(getDefaultLockWait(), 1, 8);
			placementSession.begin();

			// Collect all of the pipeline records for the local target groups and add them
			// to the report.
			collectAllPipelineRecords(report);

			// Must run inside the same read transaction as the record collection above.
			collectAllPipelineAgentProfiles(handles);

			placementSession.commit();

			// Use the specified lock wait value in update mode during processing.
			setPlacementSessionMode(_pipelineLockTimeout, 2, 0);

			// For each entry in the report template, check to see where any agents
			// are currently working a pipeline and if so, whether they have reported
			// in recently. If processing seems to be stalled, attempt a recovery.
			for (PipelineReportEntry entry : report)
			{
				// Each entry gets its own transaction, so a lock time-out on one pipeline only
				// marks that entry and the loop goes on.
				try
				{
					placementSession.begin();
					// retrieve the pipeline which corresponds to this entry
					PersistentPipeline pipeline = (PersistentPipeline) (ObjectivityUtilities.getObjectFromLong(placementSession, entry.pipelineId));
					// Sets the entry's processing agent, whose handle is looked up below; the other
					// details are reported only in debug mode.
					PipelineReportEntry info = _debug ? entry : new PipelineReportEntry(entry.pipelineId, 0);
					pipeline.getPipelineBasicInformation(info, null);
					entry.currentProcessingAgent = info.currentProcessingAgent;

					// HashMap accepts a null key, so an entry with no processing agent normally
					// yields a null handle and is skipped.
					PipelineAgentHandle handle = handles.get(entry.currentProcessingAgent);

					if (handle != null) {
						// e.g. reports every 90000 ms with a 60000 ms processing timeout gives
						// 90000 + 300000 = 390000 ms before the agent counts as timed out.
						long checkTimeout = handle.getTimeBetweenReports() > _processingTimeout ? handle.getTimeBetweenReports() : _processingTimeout;
						checkTimeout += DEFAULT_ADD_PROCESSING_TIMEOUT;

						// Check to see if the current processing agent has exceeded the maximum reap timeout.
						if ((System.currentTimeMillis() - handle.getLastReportedTime()) >= (checkTimeout)) {
							logger.warn("Agent [{}] timed out after max reap timeout [{}] has been reached.", entry.currentProcessingAgent, checkTimeout);

							// Only recover when the agent shows no new activity
							if (entry.currentProcessingAgent != null && !isAgentActive(DEFAULT_ACTIVE_TIMEOUT, _maxCleanupRetries, entry)) {
								logger.warn("Attempting process recovery on agent [{}].", entry.currentProcessingAgent);
								pipeline.attemptProcessingRecovery(_agentId, _processingTimeout, entry);
							}
						}

					}

					placementSession.commit();
				}
				catch (LockNotGrantedException e)
				{
					// Marks the entry as timed out in addition to recording the error, so both a
					// lock wait and a general failure carry the exception.
					entry.setMonitorTimedOut();
					entry.setReportError(e);
				}
				catch (Exception e)
				{
					entry.setReportError(e);
				}
				finally
				{
					if (placementSession.isOpen())
					{
						// Reached only when commit did not run, which rolls back any partial
						// recovery for this entry.
						placementSession.abort();
					}
				}
			}
		}
		catch (Exception e)
		{
			// Reached for failures outside the per-entry loop, e.g. while collecting records or
			// profiles. Entries added before the failure stay in the report.
			report.monitoringFailed(e);

			return report;
		}
		finally
		{
			if (placementSession.isOpen())
			{
				placementSession.abort();
			}
		}

		return report;
	}

	/**
	 * Returns false when the agent looks idle and its transactions were cleaned up or could not
	 * be, which lets the caller attempt recovery. The caller's transaction stays open through the
	 * sleep below.
	 */
	private boolean isAgentActive(int timeout, int numberOfReclaimRetries, PipelineReportEntry entry)
	{
		try
		{
			final String bootFilePath = Connection.current().getBootFilePath();
			// An agent id without "@" makes substring throw here. That exception is not a
			// ToolException, so the caller records it on the entry.
			String processName = entry.currentProcessingAgent.substring(0, entry.currentProcessingAgent.indexOf("@"));
			// The host part keeps the leading "@". It is cut at the first ";" only when one is
			// found after its first character.
			String hostName = entry.currentProcessingAgent.substring(entry.currentProcessingAgent.indexOf("@"));
			int indexOfSemicolon = hostName.indexOf(";");
			if (indexOfSemicolon > 0)
			{
				hostName = hostName.substring(0, indexOfSemicolon);
			}
			LockMonitorInfo first = LockMonitorInfo.parseLockMonitor(bootFilePath, processName, hostName);

			try
			{
				// An interrupt only shortens the wait; the second sample is still taken.
				Thread.sleep(timeout);
			}
			catch (InterruptedException e)
			{
				// Ignore.
			}

			LockMonitorInfo second = LockMonitorInfo.parseLockMonitor(bootFilePath, processName, hostName);

			if (first.sharesAllTransactionsWith(second)) // no new transactions since the first sample
			{
				// Allows numberOfReclaimRetries + 1 attempts in all, e.g. 2 gives 3 attempts. A
				// negative count skips cleanup and falls through to report the agent inactive.
				int retriesLeft = numberOfReclaimRetries;
				while (retriesLeft >= 0)
				{
					try
					{
						// Each attempt restarts from the first transaction id, so ids already
						// cleaned are tried again.
						for (Long l : first)
						{
							logger.warn("Attempting to cleanup transaction [{}] for agent process [{}].", l, processName);
							ObjectivityTools.cleanupTransaction(bootFilePath, l);
						}
						return false; // no exception ... all cleaned up ... not active
					}
					catch (StorageException e)
					{
						if (e.getMessage().contains("Invalid value for the transaction ID"))
						{
							return true; // the transaction is no longer known
						}
						else
						{
							if (retriesLeft-- == 0)
							{
								logger.error("The agent with process id [{}] has been inactive for greater than {}ms and the locks cannot be auto-reclaimed.", entry.currentProcessingAgent, timeout);
								return false; // the locks could not be reclaimed
							}
							else
							{
								logger.trace("Failed to reclaim locks for agent process [{}] due to exception: {}. A total of {} out of {} retries remain.", processName, e.getMessage(), retriesLeft, numberOfReclaimRetries);
							}
						}
					}
				}

				return false; // retries exhausted
			}
			else
			{
				return true; // there were new transactions ... still working ...
			}
		}
		catch (ToolException e)
		{
			// The lock information could not be read; treat the agent as active.
			return true;
		}
	}

	/*
	 * This method collects the records of all pipelines which are present on the local
	 * storage for every target group. For each pipeline a PipelineReportEntry
	 * is added to the report.
	 */
	private void collectAllPipelineRecords(PipelineMonitorReport report)
	{
		// Create a container which will hold all the pipeline records
		Collection<DatabasePipelineRecord> records = new ArrayList<DatabasePipelineRecord>();

		// Collect up all of the pipeline records for this database
		Iterator<PersistentGroup> groups = getPlacement().getGroups().elements();
		while (groups.hasNext()) {
			groups.next().collectDatabasePipelineRecords(getPlacementSession(), records);
		}

		// Now loop through each database pipeline record and create a PipelineReportEntry
		for (DatabasePipelineRecord record : records)
		{
			long[] pipelineIds = record.getPipelineIds();
			for (int i = 0; i < pipelineIds.length; i++)
			{
				// One entry per pipeline id, holding the queue size read at collection time. This
				// needs the caller's open transaction.
				report.add(new PipelineReportEntry(pipelineIds[i], getQueueService(pipelineIds[i]).call().size()));
			}
		}
	}

	private void collectAllPipelineAgentProfiles(Map<String,PipelineAgentHandle> mappy)
	{
		Query query = new Query(PipelineAgentProfile.class.getName());
		Iterator iter = query.execute(65535);
		while (iter.hasNext())
		{
			PipelineAgentProfile agent = (PipelineAgentProfile) iter.next();

			// A profile whose exception time is far in the past gives a large difference and is
			// not flagged.
			long currentExceptionTime = System.currentTimeMillis()-agent.getExceptionTime();

			boolean exception = currentExceptionTime < MAX_EXCEPTION_TIME_DIFF;

			mappy.put(agent.getAgentId(), new PipelineAgentHandle(agent, exception));
		}
	}

}
