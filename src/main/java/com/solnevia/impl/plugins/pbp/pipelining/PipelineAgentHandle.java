package com.solnevia.impl.plugins.pbp.pipelining;

/**
 * Data object that contains information about the current state of an agent as reported by that agent 
 * to the pipeline.
 */
public class PipelineAgentHandle {

	private long _lastReportedTime;
	private long _timeBetweenReports;
	private String _lastException;
	
	/**
	 * Copies the profile's values once, so later changes to the profile are not seen here. The
	 * exception stays null unless includeException is true, even if the profile has one.
	 */
	public PipelineAgentHandle(PipelineAgentProfile profile, boolean includeException) {
		_lastReportedTime = profile.getLastReportedTime();
		_timeBetweenReports = profile.getLastTimeDiff();
		if (includeException) {
			_lastException = profile.getException();
		} else {
			_lastException = null;
		}
	}
	
	/**
	 * Returns the time that the agent was last reported to have initiated activity.
	 */
	public long getLastReportedTime() { return _lastReportedTime; }
	
	/**
	 * Returns the number of milliseconds between the last reported times of this agent.
	 */
	public long getTimeBetweenReports() { return _timeBetweenReports; }
	
	/**
	 * Returns the last reported exception for the agent.
	 * 
	 * This value will only be populated if the exception was requested when the handle was created.
	 */
	public String getLastException() { return _lastException; }
}
