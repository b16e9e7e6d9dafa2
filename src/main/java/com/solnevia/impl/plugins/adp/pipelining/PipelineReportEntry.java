package com.solnevia.impl.plugins.adp.pipelining;

/**
 * This is a container object to report the status of a pipeline for the
 * purpose of monitoring. It is used to report the status of
 * the specified pipeline at the time of request.
 */
public class PipelineReportEntry {
	public String pipelineName = null;
	public long pipelineId = 0;
	public int availableCount = 0;
	public int readyCount = 0;
	public boolean monitorTimeOut = false;
	/**
	 * Starts true and is cleared only by setReportError. setMonitorTimedOut does not clear it.
	 */
	public boolean succeeded = true;
	public Exception error = null;
	public int inputTimeoutCount = 0;

	public boolean processingTimedOut = false;
	public int totalProcessingTime = 0;
	public String currentProcessingAgent = null;

	public boolean recoveryAttempted = false;
	/**
	 * Defaults to true, so it means something only together with recoveryAttempted.
	 */
	public boolean recoverySucceeded = true;
	public Exception recoveryError = null;

	public PipelineReportEntry(long plId) {
		this.pipelineId = plId;
	}

	public void setPipelineName(String plName) {
		this.pipelineName = plName;
	}

	/**
	 * Stores the error as the entry's failure; the monitor prints its message when not timed out.
	 */
	public void setReportError(Exception err) {
		this.succeeded = false;
		this.error = err;
	}

	public void reportProcessingTimeout(String agentName, int processingDuration) {
		this.processingTimedOut = true;
		this.totalProcessingTime = processingDuration;
		this.currentProcessingAgent = agentName;
	}

	public void recoveryFailed(Exception err) {
		this.recoverySucceeded = false;
		this.recoveryError = err;
	}

	public void setMonitorTimedOut() {
		this.monitorTimeOut = true;
	}
}
