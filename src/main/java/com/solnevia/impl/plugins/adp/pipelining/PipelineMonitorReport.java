package com.solnevia.impl.plugins.adp.pipelining;

import java.util.ArrayList;

/**
 * This is just a generic wrapper for a list of PipelineReportEntry objects.
 */
public class PipelineMonitorReport extends ArrayList<PipelineReportEntry> {
    /**
     * Marks failure of the whole monitoring run, separate from the per-entry succeeded flags.
     */
    public boolean monitoringFailed = false;
	public Exception error = null;
	
	public void monitoringFailed(Exception err) {
	    this.monitoringFailed = true;
	    this.error = err;
	}
}
