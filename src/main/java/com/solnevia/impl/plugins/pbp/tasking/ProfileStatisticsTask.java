package com.solnevia.impl.plugins.pbp.tasking;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pbp.PlacementException;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineAgentProfile;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineAgentReport;
import com.objy.db.app.PlacementConditions;
import com.objy.db.app.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task that records the profile statistics reported by an agent with its agent profile.
 *
 */
public class ProfileStatisticsTask extends PBPTask<Void> {
	/**
	 * Shadows the inherited logger so this task logs under its own class name.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ProfileStatisticsTask.class);
	private String _agentId;
	private String _dbStats;
	private String _queryStats;
	private String _processStats;
	private long _agentProfileId;

	/**
	 * Construct a task to execute on the placement manager's executor for the placement session of the plugin.
	 * @param agentId is the process identifier for the remote task.
	 * @param agentProfileId is the object id for the PipelineAgentProfile object.
	 * @param dbStats are the database statistics.
	 * @param queryStats are query statistics.
	 * @param processStats are pertinent statistics about the plugin.
	 */
	public ProfileStatisticsTask(String agentId, long agentProfileId, String dbStats, String queryStats, String processStats) {
		_agentId = agentId;
		_agentProfileId = agentProfileId;
		_dbStats = dbStats;
		_queryStats = queryStats;
		_processStats = processStats;
	}

	@Override
	public Void call() throws PlacementException {
		logger.debug("Reporting profile statistics for agent {} with profile {}", _agentId, ObjectivityUtilities.getOidFromLong(_agentProfileId).getString());
		Session session = getPlacementSession();
		try {
			// Uses update mode because the profile is changed below.
			setPlacementSessionMode(getDefaultLockWait(), 2, 8);
			session.begin();
			PipelineAgentProfile profile = (PipelineAgentProfile) ObjectivityUtilities.getObjectFromLong(session, _agentProfileId);
			// Measured against the previous report time before that time is overwritten.
			long diff = System.currentTimeMillis()-profile.getLastReportedTime();
			profile.setLastTimeDiff(diff);
			profile.setLastReportedTime(System.currentTimeMillis());
			// Without all three statistics only the timestamps are updated, and no report object
			// is stored.
			if(_dbStats != null && _queryStats != null && _processStats != null) {
				PipelineAgentReport report = new PipelineAgentReport(_dbStats, _queryStats, _processStats);
				// Places the report with the profile.
				report.persist(new PlacementConditions(null, profile));
			}
			session.commit();
		} finally {
			if(session.isOpen()) {
				// Reached only when commit did not run. The exception itself still propagates to
				// the caller.
				logger.debug("ABORT transaction in ProfileStatisticsTask from agent {}", _agentId);
				session.abort();
			}
		}
		return null;
	}
}
