/*
 * Builds a report holding one entry per pipeline id found in the placement's groups, then checks
 * each pipeline for input-container and processing timeouts and tries recovery where processing
 * has timed out. The id collection runs in one transaction under the default lock wait. The
 * session mode is then switched, and each entry gets its own begin and commit, so a lock timeout
 * or error on one pipeline is recorded on that entry and the loop goes on. Only a failure outside
 * the per-entry handling, such as during collection, marks the whole report as failed.
 */
package com.solnevia.impl.plugins.pwp.tasking;

import com.solnevia.impl.plugins.pwp.persistent.PersistentGroup;
import com.solnevia.impl.plugins.pwp.persistent.PersistentPipeline;
import com.solnevia.impl.plugins.pwp.persistent.PersistentPipelineContainer;
import com.solnevia.impl.plugins.pwp.persistent.PersistentPipelineStateMonitor;
import com.solnevia.impl.plugins.pwp.pipelining.DatabasePipelineRecord;
import com.solnevia.impl.plugins.pwp.pipelining.PipelineMonitorReport;
import com.solnevia.impl.plugins.pwp.pipelining.PipelineReportEntry;
import com.objy.db.LockNotGrantedException;
import com.objy.db.app.Iterator;
import com.objy.db.app.Session;

import java.util.ArrayList;
import java.util.Collection;

public class MonitorPipelinesTask extends PWPTask<PipelineMonitorReport>
{
	private final static int DEFAULT_PROCESSING_TIMEOUT = 60000;
	private final static int DEFAULT_PIPELINE_LOCK_TIMEOUT = 10000;

	private int _pipelineLockTimeout = DEFAULT_PIPELINE_LOCK_TIMEOUT;
	private int _processingTimeout = DEFAULT_PROCESSING_TIMEOUT;
	private String _agentId = null;
	private boolean _debug = false;

	public MonitorPipelinesTask(String agentId, int processingTimeout, int pipelineLockTimeout, boolean debug)
	{
		// Integer division by 1000, so 10500 becomes 10 and 999 becomes 0; this quotient is the
		// lock wait used for every per-pipeline transaction.
		_pipelineLockTimeout = pipelineLockTimeout / 1000;
		_processingTimeout = processingTimeout;
		_agentId = agentId;
		_debug = debug;
	}

	@Override
	public PipelineMonitorReport call()
	{
		PipelineMonitorReport report = new PipelineMonitorReport();
		Session session = getPlacementSession();
		try {
			setPlacementSessionMode(getDefaultLockWait(), 1, 8);
			session.begin();
			collectAllPipelineRecords(report);
			session.commit();

			// Set once before the loop, so every begin inside the loop uses the per-pipeline wait
			// and not the default one.
			setPlacementSessionMode(_pipelineLockTimeout, 2, 0);
			for (PipelineReportEntry entry : report) {
				try {
					session.begin();
					// The write lock is what can raise LockNotGrantedException, which sends this
					// entry to the timed-out branch.
					PersistentPipeline pipeline = (PersistentPipeline) obtainWriteLockForPlacementObject(entry.pipelineId);
					if (_debug) {
						pipeline.getPipelineBasicInformation(entry);
					}
					pipeline.checkInputContainerTimeouts(_agentId, entry);
					if (pipeline.checkProcessingTimeout(_agentId, _processingTimeout, entry)) {
						// The session is checkpointed before recovery, so the changes made by the
						// timeout checks are saved ahead of the recovery step.
						session.checkpoint();
						attemptProcessingRecovery(pipeline, entry);
					}
					session.commit();

				} catch (LockNotGrantedException e) {
					// Failing to get the lock marks the entry as timed out as well as storing the
					// error; other exceptions only store the error.
					entry.setMonitorTimedOut();
					entry.setReportError(e);

				} catch (Exception e) {
					entry.setReportError(e);

				} finally {
					// The transaction is still open only when the commit was not reached, so it is
					// aborted here and the next entry's begin starts without one.
					if (session.isOpen()) {
						session.abort();
					}
				}
			}

		} catch (Exception e) {
			report.monitoringFailed(e);

		} finally {
			if (session.isOpen()) {
				session.abort();
			}
		}

		return report;
	}

	/**
	 * Marks the attempt before doing any work, so the report shows it even when it fails.
	 * Exceptions are recorded on the entry and not rethrown, so the caller still commits what the
	 * checks wrote.
	 */
	private void attemptProcessingRecovery(PersistentPipeline pipeline, PipelineReportEntry entry)
	{
		try {
			entry.recoveryAttempted = true;
			PersistentPipelineStateMonitor monitor = pipeline.getCurrentProcessingContainer();
			pipeline.completeProcessing(
				(PersistentPipelineContainer) obtainWriteLockForPlacementObject(monitor.getPipelineContainerId()),
				monitor);

		} catch (Exception e) {
			entry.recoveryFailed(e);
		}
	}

	/**
	 * The records list is cleared for each group and refilled from that group. An entry is added
	 * for each pipeline id in each record as it is read, with no check here for repeated ids.
	 */
	private void collectAllPipelineRecords(PipelineMonitorReport report)
	{
		Collection<DatabasePipelineRecord> records = new ArrayList<DatabasePipelineRecord>();
		Iterator it = getPlacement().getGroups().elements();
		while (it.hasNext()) {
			PersistentGroup group = (PersistentGroup) it.next();
			records.clear();
			group.collectDatabasePipelineRecords(getPlacementSession(), records);
			for (DatabasePipelineRecord record : records) {
				long pipelineIds[] = record.getPipelineIds();
				for (int i = 0; i < pipelineIds.length; ++i) {
					report.add(new PipelineReportEntry(pipelineIds[i]));
				}
			}
		}
	}

}
