/*
 * Mutable record of how one pipeline run went: the pipeline id, its container count, success or
 * error, monitor and processing timeouts, and recovery. Its methods only set related fields
 * together, with no checks or ordering between them.
 */
package com.solnevia.impl.plugins.pbp.pipelining;

/**
 * Note that the values take on the sentinel zero values by default.
 */
public class PipelineReportEntry
{
    public String containerName = null;
    public long pipelineId;
    public long containerCount = 0;
    public boolean monitorTimeOut = false;
    public boolean succeeded = true;
    public Exception error = null;
    public boolean processingTimedOut = false;
    public int totalProcessingTime = 0;
    public String currentProcessingAgent = null;
    public String agentError = null;
    public boolean recoveryAttempted = false;
    public boolean recoverySucceeded = true; // Optimistic about recovery
    public Exception recoveryError = null;
    
    /**
     * The int container count is widened into the long field.
     */
    public PipelineReportEntry(long id, int initialContainerCount) 
    {
        pipelineId = id;
        containerCount = initialContainerCount;
    }

    public void setReportError(Exception ex)
    {
        succeeded = false;
        error = ex;
    }
    
    /**
     * A processing timeout also marks recovery as attempted; recoverySucceeded stays true unless
     * recoveryFailed is called.
     */
    public void reportProcessingTimeout(String hostName, int processingTime)
    {
        recoveryAttempted = true;
        processingTimedOut = true;
        totalProcessingTime = processingTime;
        currentProcessingAgent = hostName;
    }
    
    public void recoveryFailed(Exception ex)
    {
        recoverySucceeded = false;
        recoveryError = ex;
    }
    
    public void setMonitorTimedOut()
    {
        monitorTimeOut = true;
    }
}
