/*
 * Checks every pipeline in the placement for input-container and processing timeouts and returns a
 * report with one entry per pipeline id. A first read transaction collects the ids from each
 * group's pipeline records. Each pipeline is then write-locked in its own transaction, checked and
 * committed, so a failure on one pipeline is recorded on its entry and does not stop the rest.
 * When a processing timeout is found, the task tries to recover by completing the pipeline's
 * current processing container. Only failures outside the per-pipeline loop mark the whole report
 * as failed.
 */
package com.solnevia.impl.plugins.adp.tasking;

import com.solnevia.impl.plugins.adp.PipelineContainer;
import com.solnevia.impl.plugins.adp.persistent.PersistentGroup;
import com.solnevia.impl.plugins.adp.persistent.PersistentPipeline;
import com.solnevia.impl.plugins.adp.persistent.PersistentPipelineContainer;
import com.solnevia.impl.plugins.adp.persistent.PersistentPlacement;
import com.solnevia.impl.plugins.adp.pipelining.DatabasePipelineRecord;
import com.solnevia.impl.plugins.adp.pipelining.PipelineMonitorReport;
import com.solnevia.impl.plugins.adp.pipelining.PipelineReportEntry;
import com.objy.db.LockNotGrantedException;
import com.objy.db.app.Iterator;
import com.objy.db.app.Session;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Task that monitors all pipelines, checking them for input container and
 * processing timeouts. When processing has timed out the task attempts
 * to recover by completing the current processing container.
 */
public class MonitorPipelinesTask extends ADPTask<PipelineMonitorReport>
{
    private static final int DEFAULT_PROCESSING_TIMEOUT = 60000;
    private static final int DEFAULT_PIPELINE_LOCK_TIMEOUT = 10000;

    private int _pipelineLockTimeout = DEFAULT_PIPELINE_LOCK_TIMEOUT;
    private int _processingTimeout = DEFAULT_PROCESSING_TIMEOUT;
    private String _agentId = null;
    /**
     * When set, each entry also receives the pipeline's basic information.
     */
    private boolean _debug = false;
    
    /**
     * Create a new task with the given settings.
     * @param agentId Identifier for agent running the task.
     * @param processingTimeout Pipeline processing timeout to classify as a dead job.
     * @param pipelineLockTimeoutMillis Lock wait for the pipeline while scanning in ms.
     * @param debug Extra information mode.
     */
    public MonitorPipelinesTask(String agentId, int processingTimeout, int pipelineLockTimeoutMillis, boolean debug)
    {
        // Integer division turns the milliseconds into whole seconds for the lock wait: 10000
        // gives 10, and anything under 1000 gives 0.
        _pipelineLockTimeout = pipelineLockTimeoutMillis / 1000;
        _processingTimeout = processingTimeout;
        _agentId = agentId;  
        _debug = debug;
    }

    @Override
    public PipelineMonitorReport call()
    {
        PipelineMonitorReport report = new PipelineMonitorReport();
        Session session = getPlacementSession();
        try
        {
            setPlacementSessionMode(getDefaultLockWait(), 1, 8);
            session.begin();
            collectAllPipelineRecords(report, getPlacement());
            session.commit();
 
            // The per-pipeline phase uses the configured lock wait instead of the default,
            // bounding how long one busy pipeline can hold up the scan.
            setPlacementSessionMode(_pipelineLockTimeout, 2, 0);
            for(PipelineReportEntry entry : report)
            {
                try
                {
                    session.begin();
                    PersistentPipeline pipeline = (PersistentPipeline)obtainWriteLockForPlacementObject(entry.pipelineId);
                    if (_debug) pipeline.getPipelineBasicInformation(entry);
                    pipeline.checkInputContainerTimeouts(_agentId, entry);
                    if (pipeline.checkProcessingTimeout(_agentId, _processingTimeout, entry))
                    {
                        // Checkpoints so the changes made by the timeout checks are saved before
                        // recovery runs.
                        session.checkpoint();
                        attemptProcessingRecovery(pipeline, entry);
                    }
                    session.commit();
                }
                catch (LockNotGrantedException e)
                {
                    entry.setMonitorTimedOut();
                    entry.setReportError(e);
                }
                catch (Exception e)
                {
                    entry.setReportError(e);
                }
                finally
                {
                    // Aborts after a failure, releasing the pipeline's lock so the next iteration
                    // can begin a fresh transaction.
                    if (session.isOpen()) session.abort();
                }
            }   
        }
        catch (Exception e)
        {
            report.monitoringFailed(e);
        }
        finally
        {   
            if (session.isOpen()) session.abort();
        }
        return report;
    }
    
    private void attemptProcessingRecovery(PersistentPipeline pipeline, PipelineReportEntry entry)
    {
        try
        {
            // Set before the attempt, so the entry shows recovery was tried even if it fails;
            // failures are recorded on the entry rather than thrown, so the caller still commits.
            entry.recoveryAttempted = true;
            PersistentPipelineContainer container = pipeline.getCurrentProcessingContainer();
            // The container is write-locked by its id before the pipeline completes processing on
            // it.
            pipeline.completeProcessing((PipelineContainer)obtainWriteLockForPlacementObject(container.getContainerId()), container);
        }
        catch (Exception e)
        {
            entry.recoveryFailed(e);
        }
    }
    
    private void collectAllPipelineRecords(PipelineMonitorReport report, PersistentPlacement placement)
    {
        Collection<DatabasePipelineRecord> collection = new ArrayList<DatabasePipelineRecord>();
        Iterator it = placement.getGroups().elements();
        while (it.hasNext())
        {
            PersistentGroup group = (PersistentGroup)it.next();
            group.collectDatabasePipelineRecords(collection);
            for (DatabasePipelineRecord record : collection)
            {
                long[] ids = record.getPipelineIds();
                for (int i = 0; i < ids.length; i++)
                {
                    report.add(new PipelineReportEntry(ids[i]));
                }
            }
            // The buffer is reused for every group and cleared here so one group's ids are not
            // added again with the next; ids repeated across groups are not merged.
            collection.clear();
        }
        it.close();
    }
}
