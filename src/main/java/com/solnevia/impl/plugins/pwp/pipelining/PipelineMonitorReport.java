/*
 * Per-pipeline report entries as a list, plus a flag and exception set when monitoring as a whole
 * fails.
 */
package com.solnevia.impl.plugins.pwp.pipelining;

import java.util.ArrayList;

public class PipelineMonitorReport extends ArrayList<PipelineReportEntry> {

	public boolean monitoringFailed = false;
	public Exception error = null;
	
	public void monitoringFailed(Exception e) {
		monitoringFailed = true;
		error = e;
	}
}
