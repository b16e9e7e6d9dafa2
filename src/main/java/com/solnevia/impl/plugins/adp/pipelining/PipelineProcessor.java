/*
 * Static helpers for two jobs: asking a worker to monitor pipelines, and draining a pipeline
 * container's tasks. Monitoring logs per-pipeline lines and summed counters at debug level only.
 * Draining scans every PipelineTask in the container and groups the tasks by the container of
 * their target. For each group it takes a write lock on that target container and then runs the
 * tasks. Groups whose lock fails stay in the pipeline for a later pass. Tasks reported invalid are
 * written to PipelineAgent's audit log, then deleted like processed ones.
 */
package com.solnevia.impl.plugins.adp.pipelining;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.adp.ADPWorker;
import com.solnevia.impl.plugins.adp.PipelineContainer;
import com.solnevia.impl.plugins.adp.PipelineContainerHandle;
import com.objy.db.app.Iterator;
import com.objy.db.app.Session;
import com.objy.db.app.ooId;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineProcessor {
    // Logging
    private static final Logger logger = LoggerFactory.getLogger(PipelineProcessor.class);
    /**
     * Audit entry layout: time of day with a 12-hour hour field, then the task text and the cause
     * message on indented lines.
     */
    private static final MessageFormat auditFormat = new MessageFormat("[{0,date,hh:mm:ss}]\n\t{1}\n\t{2}\n");

    public static void monitorPipelines(final ADPWorker worker, final String lockedAgent, final int pollSleep, final int timeout) {
        try {
            // Monitor pipelines
            final PipelineMonitorReport report = worker.monitorPipelines(lockedAgent, pollSleep, timeout, logger.isDebugEnabled());

            if(logger.isDebugEnabled()) {
                if(report != null) {
                    // Debug output
                    int totalAvailable = 0;
                    int totalReady = 0;
                    int totalTimedInput = 0;
                    int totalRecoveryAttempted = 0;
                    int totalRecoverySucceeded = 0;
                    int totalProcessTimeout = 0;
                    int totalFailed = 0;

                    logger.debug("Pipeline Monitoring : {}", report.error != null ? "ERROR : " + report.error.getMessage() : "OK");

                    for(PipelineReportEntry entry : report) {
                        final ooId plId = ObjectivityUtilities.getOidFromLong(entry.pipelineId);
                        final String plIdString = String.format("PL #%2d-%2d", plId.getDB(), plId.getOC());

                        // Failed entries add only to the error total. A monitor timeout is shown
                        // with the poll timeout value; any other failure shows its exception
                        // message or "no ex".
                        if(!entry.succeeded) {
                            totalFailed++;
                            String exMessage = "Timeout after " + timeout + "ms";
                            if(!entry.monitorTimeOut) {
                                exMessage = entry.error != null ? entry.error.getMessage() : "no ex";
                            }
                            logger.trace("\t{} : No Data : {}", plIdString, exMessage);
                        } else {
                            totalAvailable += entry.availableCount;
                            totalReady += entry.readyCount;
                            totalTimedInput += entry.inputTimeoutCount;
                            totalRecoveryAttempted += entry.recoveryAttempted ? 1 : 0;
                            // A recovery counts as succeeded only when it was attempted, because
                            // recoverySucceeded starts as true in every entry.
                            totalRecoverySucceeded += entry.recoveryAttempted && entry.recoverySucceeded ? 1 : 0;
                            totalProcessTimeout += entry.processingTimedOut ? 1 : 0;
                            logger.trace("\t{} : [A={}], [R={}], [ito={}], [pto={}], [prec={}], [pagt={}]",
                                            plIdString, entry.availableCount, entry.readyCount, entry.inputTimeoutCount, entry.processingTimedOut,
                                            entry.recoverySucceeded, entry.currentProcessingAgent);
                        }
                    }
                    // Example: two good entries with available counts 3 and 5, plus one failed
                    // entry, log A=8 and err=1.
                    logger.debug("\tTotals : [A={}], [R={}], [ito={}], [pto={}], [att={}], [prec={}], [err={}]",
                            totalAvailable, totalReady, totalTimedInput, totalProcessTimeout, 
                            totalRecoveryAttempted, totalRecoverySucceeded, totalFailed);
                }
            }
        } catch (Exception e) {
            logger.warn("Error while monitoring pipelines : {}", e.getMessage());
            if(logger.isDebugEnabled()) {
                e.printStackTrace();
            }
        }
    }

    public static void processPipeline(final Session session, PipelineContainerHandle handle) {
        final PipelineContainer pipeline = (PipelineContainer)handle.getConvertedReference(null);

        if(logger.isDebugEnabled()) {
            final ooId plId = ObjectivityUtilities.getOidFromLong(handle.getPipelineOid());
            logger.debug("Processing {} tasks from pipeline [{}] in container [{}]", 
                    pipeline.getTaskCount(), plId.getString(), pipeline.getOid().getString());
        }

        // Organize a list of tasks by target container
        HashMap<ooId, List<PipelineTask>> tasks = new HashMap<ooId, List<PipelineTask>>();

        // Grouping before processing lets each target container be locked once per pass instead of
        // once per task.
        Iterator scanner = pipeline.scan(PipelineTask.class.getName());
        while(scanner.hasNext()) {
            PipelineTask task = (PipelineTask)scanner.next();
            ooId tContainerOid = task.getTargetContainerOid();

            List<PipelineTask> taskList = tasks.get(tContainerOid);

            if(taskList == null) {
                taskList = new ArrayList<PipelineTask>();
                tasks.put(tContainerOid, taskList);
            }
            taskList.add(task);
        }

        // Groups are handled one after another, and a lock failure on one container does not stop
        // the remaining groups.
        for(ooId tContainerOid : tasks.keySet()) {
            processContainerTasks(pipeline, session, 
                    tContainerOid, tasks.get(tContainerOid));
        }

        logger.debug("Done processing {} tasks left for pipeline container [{}]",
                pipeline.getTaskCount(), pipeline.getOid().getString());
    }

    // Attempts to lock the target container.
    // If successful then its tasks are processed and removed from the pipeline.
    private static void processContainerTasks(
            PipelineContainer pipeline,
            Session session, 
            ooId targetContainerOid, 
            List<PipelineTask> tasks) {

        // Try to lock the target container
        try {
            // If the lock cannot be obtained, the whole group is skipped and its tasks remain in
            // the pipeline.
            ObjectivityUtilities.doAtomicWriteLockForObject(session, targetContainerOid);
            logger.debug("Got lock for processing {} tasks for target container [{}]",
                    tasks.size(), targetContainerOid.getString());
        } catch(Exception ex) {
            logger.debug("Cannot lock to process tasks for container [{}] : {}", targetContainerOid.getString(), ex.getMessage());
            // Do not attempt to process tasks for this container
            return;
        }

        // Process the tasks
        for(PipelineTask task : tasks) {
            try {
                // Only InvalidPipelineTaskException is caught here; any other exception escapes
                // before delete, leaving that task and the rest of its group in the pipeline.
                task.process(session);
            } catch(InvalidPipelineTaskException ipte) {
                logger.debug("Task processor encounded invalid task (sending to audit log) : [taskId={}]", task.getOid().getString());
                // Write entry to audit log
                sendTaskToAuditLog(task, ipte);
            }
            // Invalid tasks are deleted too, after being audited, so they are not picked up again
            // on the next pass.
            task.delete();
            pipeline.taskComplete(task);
        }
    }

    private static String sendTaskToAuditLog(PipelineTask task, InvalidPipelineTaskException ex) {
        // A missing cause gives a null exception text, which the message format prints as "null".
        final String exceptionText = ex.getCause() != null ? ex.getCause().getMessage() : null;
        final String taskText = task.getAuditLogEntry();
        final String entryText = auditFormat.format(new Object[] { new Date(), taskText, exceptionText });
        logger.trace("{}\n\t{}", taskText, exceptionText);

        // The log is flushed after each write to keep the audit file current; a write failure is
        // only logged, and the caller still deletes the task.
        try {
            PipelineAgent._auditLog.write(entryText);
            PipelineAgent._auditLog.flush();
        } catch(IOException ioe) {
            logger.error("Cannot write event to audit log : {}", ioe.getMessage());
        }
        
        return entryText;
    }
}
