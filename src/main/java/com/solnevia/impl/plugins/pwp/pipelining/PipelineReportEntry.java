/*
 * Holds the monitoring result for one pipeline as public mutable fields; the methods flip status
 * flags and record exceptions, while counts are filled in directly.
 */
package com.solnevia.impl.plugins.pwp.pipelining;

public class PipelineReportEntry {
	public String containerName = null;
	public long pipelineId;
	
	public int availableCount = 0;
	public int readyCount = 0;
	
	public int taskCount = 0;
	
	public boolean monitorTimeOut = false;
	
	public boolean succeeded = true;
	public Exception error = null;
	
	public int inputTimeoutCount = 0;
	
	public boolean processingTimedOut = false;
	public int totalProcessingTime = 0;
	public String currentProcessingAgent = null;
	
	public boolean recoveryAttempted = false;
	/**
	 * Starts true and is cleared only by recoveryFailed, so it reads true when no recovery was
	 * attempted; check recoveryAttempted as well.
	 */
	public boolean recoverySucceeded = true;
	public Exception recoveryError = null;
	
	public PipelineReportEntry(long pipelineId) {
		this.pipelineId = pipelineId;
	}
	
	/**
	 * Marks the whole entry as failed; PipelineProcessor then skips its counts and reports only
	 * the error or a timeout.
	 */
	public void setReportError(Exception e) {
		succeeded = false;
		error = e;
	}
	
	public void reportProcessingTimeout(String currentProcessingAgent, int totalProcessingTime) {
		this.processingTimedOut = true;
		this.totalProcessingTime = totalProcessingTime;
		this.currentProcessingAgent = currentProcessingAgent;
	}
	
	public void recoveryFailed(Exception e) {
		this.recoverySucceeded = false;
		this.recoveryError = e;
	}
	
	public void setMonitorTimedOut() {
		this.monitorTimeOut = true;
	}
}
