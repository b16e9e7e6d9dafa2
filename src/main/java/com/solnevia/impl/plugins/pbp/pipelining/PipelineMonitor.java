package com.solnevia.impl.plugins.pbp.pipelining;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pbp.PBPWorker;
import com.objy.db.app.ooId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineMonitor
{
	private static final Logger logger = LoggerFactory.getLogger(PipelineMonitor.class);
	
	/**
	 * Run the pipeline monitor for the data directory given
	 * and log the state reported for each pipeline, followed
	 * by totals over all pipelines.
	 * @param pbpWorker worker that performs the monitoring
	 * @param dataDir data directory to monitor
	 * @param pipelineWaitTimeSec time to wait for a pipeline
	 * @param monitorPeriodMsec monitoring period
	 * @param monitorCyclesUntilFailure monitoring cycles before failure
	 * @param monitorOnly whether recovery is disabled
	 * @return true if containers were reported, a pipeline failed,
	 *         no report was produced or monitoring raised an error
	 */
	public static boolean monitorPipelines(PBPWorker pbpWorker, String dataDir, int pipelineWaitTimeSec, 
										   int monitorPeriodMsec, int monitorCyclesUntilFailure, boolean monitorOnly)
	{
		try
		{
			// The worker takes a recovery flag, so monitor-only mode is passed negated.
			PipelineMonitorReport monitorReport = pbpWorker.monitorPipelines(dataDir, pipelineWaitTimeSec, 
																			 monitorPeriodMsec, monitorCyclesUntilFailure, 
																			 !monitorOnly);
			if (monitorReport == null)
			{
				// A missing report gives true, the same as a failure.
				return true;
			}
			
			
			long totalContainers = 0;
			int failures = 0;
			int timeouts = 0;
			int recoveries = 0;
			// A report-level error is only logged. The return value depends on the entries alone.
			logger.info("Pipeline Monitoring : {}", monitorReport.error != null ? 
										"ERROR : " + monitorReport.error.getMessage() : "OK");
			// Process pipeline-specific information.
			for (PipelineReportEntry monitorEntry : monitorReport)
			{
				// Represent the pipeline by the database and container numbers of its OID.
				ooId pipelineId = ObjectivityUtilities.getOidFromLong(monitorEntry.pipelineId);
				// %2d pads to two characters, so database 3 and container 12 give "PL # 3-12".
				String pipelineIdText = String.format("PL #%2d-%2d", pipelineId.getDB(), pipelineId.getOC());
				if (monitorEntry.succeeded)
				{
					totalContainers += monitorEntry.containerCount;
					// A recovery is counted only when it was both attempted and succeeded.
					recoveries += (monitorEntry.recoveryAttempted && monitorEntry.recoverySucceeded) ? 1 : 0;
					timeouts += monitorEntry.processingTimedOut  ? 1 : 0;
					logger.info("\t{} : [conts={}], [pto={}], [prec={}], [pagt={}]", 
								new Object[] {pipelineIdText, 
											  monitorEntry.containerCount, 
											  monitorEntry.processingTimedOut, 
											  monitorEntry.recoverySucceeded, 
											  monitorEntry.currentProcessingAgent});
				}
				else
				{
					failures++;
					// A monitor timeout shows the period, as in "Timeout after 500ms". Otherwise
					// the entry's error message or "no ex" is shown.
					String errPrefix = "Timeout after " + monitorPeriodMsec + "ms";
					String errText = monitorEntry.monitorTimeOut ? errPrefix 
										: (monitorEntry.error != null ? monitorEntry.error.getMessage() : "no ex");
					logger.info("\t{} : No Data : {}", pipelineIdText, errText);
				}
			}
			// Final data for the data node.
			logger.info("\tTotals : [conts={}], [pto={}], [prec={}], [err={}]", 
						totalContainers, timeouts, recoveries, failures);
			// Return true if there are containers, or a failure.
			return (totalContainers != 0) || (failures != 0);
		}
		catch (Exception ex)
		{
			// Any exception returns true, the same as a failed pipeline.
			logger.warn("Error while monitoring pipelines : {}", ex.getMessage());
			logger.debug("Monitoring exception details : ", ex);
			return true; // Stay on the safe side
		}
	}

}
