/*
 * Walks every pipeline of every placement group and asks each to recover its available containers
 * on behalf of an agent. A read transaction first collects all pipeline OIDs into a report. Each
 * pipeline is then write-locked in its own transaction with the configured timeout, so a slow or
 * failing pipeline is recorded in its report entry and the loop moves on.
 */
package com.solnevia.impl.plugins.pwp.tasking;

import com.solnevia.impl.plugins.pwp.persistent.PersistentGroup;
import com.solnevia.impl.plugins.pwp.persistent.PersistentPipeline;
import com.solnevia.impl.plugins.pwp.pipelining.DatabasePipelineRecord;
import com.solnevia.impl.plugins.pwp.pipelining.PipelineMonitorReport;
import com.solnevia.impl.plugins.pwp.pipelining.PipelineReportEntry;
import com.objy.db.LockNotGrantedException;
import com.objy.db.app.Iterator;
import com.objy.db.app.Session;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A task that recovers the available containers of every pipeline in all placement groups.
 */
public class MonitorPipelineRecoveryTask extends PWPTask<Void>
{
	private static final int DEFAULT_PIPELINE_LOCK_TIMEOUT = 10000;
	
	private int _pipelineLockTimeout = DEFAULT_PIPELINE_LOCK_TIMEOUT;
	private String _agentId = null;
	
	/**
	 * 
	 * @param timeoutMilliseconds the pipeline lock timeout in milliseconds, applied in whole seconds
	 */
	public MonitorPipelineRecoveryTask(String agent, int timeoutMilliseconds)
	{
		// Integer division to whole seconds: 10000 gives 10, and any value under 1000 gives 0.
		_pipelineLockTimeout = timeoutMilliseconds / 1000;
		
		_agentId = agent;
	}	

	@Override
	public Void call()
	{
		//collect all pipeline records from the placement groups
		PipelineMonitorReport report = new PipelineMonitorReport();
		Session session = getPlacementSession();
		
		//use IDs so we can go ahead and time out
		
		try
		{
			setPlacementSessionMode(getDefaultLockWait(), 1, 8);					
			session.begin();
			
			collectAllPipelineRecords(report);				
			session.commit();

			// The collected IDs outlive the read transaction, so each pipeline can be locked
			// separately and time out on its own.
			setPlacementSessionMode(_pipelineLockTimeout, 2, 0);
			
			for (PipelineReportEntry reportEntry : report)
			{
				try
				{
					session.begin();
					PersistentPipeline pipeline = (PersistentPipeline)obtainWriteLockForPlacementObject(reportEntry.pipelineId);	
					pipeline.recoverAvailableContainers(this._agentId);
					
					session.commit();
				}
				catch (LockNotGrantedException e)
				{
					// A refused lock is recorded as a timeout as well as an error; other
					// exceptions only record the error.
					reportEntry.setMonitorTimedOut();
					reportEntry.setReportError(e);
				}
				catch (Exception e)
				{
					reportEntry.setReportError(e);
				}
				finally
				{
			        // Aborts this iteration's transaction if commit was not reached, releasing
			        // that pipeline's lock before the next one is tried.
			        if (session.isOpen())
			        {
			            session.abort();
			        }					
				}
			}
		}
		finally
		{
	        if (session.isOpen())
	        {
	            session.abort();
	        }
		}
		
		return null;
	}
	
	private void collectAllPipelineRecords(PipelineMonitorReport report)
	{
		Collection<DatabasePipelineRecord> records = new ArrayList<DatabasePipelineRecord>();
		Iterator it = getPlacement().getGroups().elements();

		while (it.hasNext())
		{
			PersistentGroup currentGroup = (PersistentGroup)it.next();
			currentGroup.collectDatabasePipelineRecords(getPlacementSession(), records);				
		}
		
		for (DatabasePipelineRecord record : records)
		{
			// Each pipeline id of each record becomes one report entry.
			long [] pipelineIds = record.getPipelineIds();
			
			for (int i = 0; i < pipelineIds.length; i++)
			{
				report.add(new PipelineReportEntry(pipelineIds[i]));
			}
		}
	}	
}
