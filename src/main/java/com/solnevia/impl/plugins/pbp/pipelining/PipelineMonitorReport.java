/*
 * A list of per-pipeline report entries plus a flag and exception recording that monitoring
 * failed.
 */
package com.solnevia.impl.plugins.pbp.pipelining;

import java.util.ArrayList;

public class PipelineMonitorReport extends ArrayList<PipelineReportEntry>
{
	public boolean monitoringFailed = false;
	public Exception error = null;
	
	public void monitoringFailed(Exception ex)
	{
		monitoringFailed = true;
		error = ex;
	}

}
