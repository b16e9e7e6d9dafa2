/*
 * Processes and monitors pipelines. monitorPipelines fetches a report from a worker and, only with
 * debug logging on, logs each pipeline at trace level plus summed totals. processPipeline scans a
 * pipeline container's tasks, groups them by their target's container, tries to open all those
 * containers at once, and otherwise locks each one before running its group. Tasks are deleted and
 * counted off the pipeline after processing; invalid ones are first written to the audit log.
 */
package com.solnevia.impl.plugins.pwp.pipelining;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pwp.PWPWorker;
import com.solnevia.impl.plugins.pwp.persistent.PersistentPipelineContainer;
import com.solnevia.impl.util.ObjectivityContext;
import com.objy.db.FetchCompletedWithErrors;
import com.objy.db.app.Iterator;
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

	private static final Logger logger = LoggerFactory.getLogger(PipelineProcessor.class);
	/**
	 * Audit entry: a bracketed 12-hour time, then the task's audit text and the cause message on
	 * tab-indented lines; a null cause prints as null.
	 */
	private static final MessageFormat auditFormat = new MessageFormat("[{0,date,hh:mm:ss}]\n\t{1}\n\t{2}\n");
	
	public static void monitorPipelines(PWPWorker worker, String name, int seconds, int ms) {
		try {
			// Detail is requested only at debug level; with debug off the report is not read.
			PipelineMonitorReport report = worker.monitorPipelines(name, seconds, ms, logger.isDebugEnabled());
			if(logger.isDebugEnabled() && report != null) {
				int totalAvailable = 0;
				int totalReady = 0;
				int totalTimeouts = 0;
				int totalRecoveryAttempts = 0;
				int totalRecoveriesSucceeded = 0;
				int totalProcessingTimeouts = 0;
				int totalErrors = 0;
				logger.debug("Pipeline Monitoring : {}", (report.error  != null ? "ERROR : " + report.error.getMessage() : "OK"));
				for(PipelineReportEntry entry : report) {
					ooId pipelineId = ObjectivityUtilities.getOidFromLong(entry.pipelineId);
					// Label from the pipeline id's database and container numbers, each padded to
					// two places: 3 and 12 give "PL # 3-12".
					String pid = String.format("PL #%2d-%2d", pipelineId.getDB(), pipelineId.getOC()); 
					if(entry.succeeded) {
						totalAvailable += entry.availableCount; 
						totalReady += entry.readyCount;
						totalTimeouts += entry.inputTimeoutCount;
						totalRecoveryAttempts += (entry.recoveryAttempted ? 1 : 0);
						// recoverySucceeded defaults to true, so only entries that also attempted
						// recovery are counted.
						totalRecoveriesSucceeded += (entry.recoveryAttempted && entry.recoverySucceeded) ? 1 : 0;
						totalProcessingTimeouts += (entry.processingTimedOut ? 1 : 0);
						logger.trace("\t{} : [A={}], [R={}], [ito={}], [pto={}], [prec={}], [pagt={}]",
								pid,
								entry.availableCount,
								entry.readyCount,
								entry.inputTimeoutCount,
								entry.processingTimedOut,
								entry.recoverySucceeded,
								entry.currentProcessingAgent);
					}
					else {
						totalErrors++;
						// Failed entries show a timeout message unless the monitor did not time
						// out, in which case the entry's exception message or "no ex" is shown.
						String error = "Timeout after " + ms + "ms";
						if(!entry.monitorTimeOut)
							error = (entry.error != null ? entry.error.getMessage() : "no ex");
						logger.trace("\t{} : No Data : {}", pid, error);
					}
				}
				logger.debug("\tTotals : [A={}], [R={}], [ito={}], [pto={}], [att={}], [prec={}], [err={}]",
						totalAvailable,
						totalReady,
						totalTimeouts,
						totalProcessingTimeouts,
						totalRecoveryAttempts,
						totalRecoveriesSucceeded,
						totalErrors);
			}
		}
		catch(Exception e) {
			// Any Exception, including one from the worker, is logged and not rethrown.
			logger.warn("Error while monitoring pipelines : {}", e.getMessage());
			logger.debug("Monitoring exception details : ", e);
		}
	}
	
	public static void processPipeline(ObjectivityContext objyContext, PipelineHandle handle) {
		PersistentPipelineContainer pipeline = (PersistentPipelineContainer) handle.getConvertedReference(objyContext.getSession());
		if(logger.isDebugEnabled())
			logger.debug("Processing {} tasks from pipeline [{}]", pipeline.getTaskCount(), pipeline.getOid().getString());
		
		// Target container id to the tasks aimed at it, in scan order.
		HashMap<ooId,List<PipelineTask>> containerMap = new HashMap<ooId,List<PipelineTask>>();
		Iterator resultSet = null;
		try {
			resultSet = pipeline.getContainer().scan(PipelineTask.class.getName());
	
			// group tasks by target container...
			while(resultSet.hasNext()) {
				PipelineTask toWrite = (PipelineTask) resultSet.next();
				ooId containerId = toWrite.getTargetContainerOid();
				List<PipelineTask> containerTaskList = containerMap.get(containerId);
				if(containerTaskList == null) {
					containerTaskList = new ArrayList<PipelineTask>();
					containerMap.put(containerId, containerTaskList);
				}
				containerTaskList.add(toWrite);
			}
			// Closed before containers are opened; the finally block only closes a scan still open
			// after an exception.
			resultSet.close();
		
			// true until all containers have been locked at once
			boolean attemptLock = true;
			logger.debug("Done sorting... attempting to lock all containers");
			// lock all containers (open mode 2)
			try {
				// One bulk open of every target container; if it succeeds attemptLock becomes
				// false and per-container locking is skipped, if it fails the exception is dropped
				// and each container is locked separately.
				ooId containerCollection[] = containerMap.keySet().toArray(new ooId[0]);
				objyContext.getSession().openContainers(containerCollection, 2);
				attemptLock = false;
				logger.debug("Got lock for processing all containers");
			}
			catch(Exception e){
				logger.debug("Cannot lock all containers at once");
			}
			
			for (ooId containerKey : containerMap.keySet()) {
				processContainerTasks(pipeline, objyContext, containerKey, containerMap.get(containerKey), attemptLock);
			}
			
			logger.debug("{} tasks to process for pipeline [{}]", pipeline.getTaskCount(), pipeline.getOid().getString());
			
		} catch(FetchCompletedWithErrors fex) {
			if(fex.getCause() != null)
				logger.debug("Caused by...", fex.getCause());
			
			logger.debug(ObjectivityUtilities.formatFetchWithErrorsException(fex), fex);
			throw fex;
		}
		finally {
			if( resultSet!= null && resultSet.isOpen())
				resultSet.close();
			// trash the hashmap
			containerMap.clear();
		}
	}

	/**
	 * With attemptLock true and the write lock refused, the method returns with this container's
	 * tasks neither processed nor deleted.
	 */
	private static void processContainerTasks(PersistentPipelineContainer pipeline, ObjectivityContext objyContext, ooId containerKey, List<PipelineTask> taskList, boolean attemptLock) {
		// get and lock the containers
		if(attemptLock)
		{
			try {
				ObjectivityUtilities.doAtomicWriteLockForObject(objyContext.getSession(), containerKey);
				logger.debug("Got lock for processing {} tasks for target container [{}]", taskList.size(), containerKey.getString());
			} catch (Exception e1) {
				logger.debug("Cannot lock to process tasks for container [{}] : {}", containerKey.getString(), e1.getMessage());
				return;
			}
		}
		else {
			logger.debug("Processing {} tasks for target container [{}] (prelocked)", taskList.size(), containerKey.getString());
		}
		
		// Invalid tasks are deleted like processed ones; any other exception from process
		// propagates before that task's delete and skips the rest of the list.
		for (PipelineTask task : taskList) {
			try {
				task.process(objyContext);
			}
			catch(InvalidPipelineTaskException e) {
				logger.debug("Task processor encountered invalid task (sending to audit log) : [taskId={}]", task.getOid().getString());
				sendTaskToAuditLog(task, e);
			}
			task.delete();
			pipeline.taskRemoved();
		}
	}

	/**
	 * Logs the entry at trace, then writes and flushes it to the shared audit log; a write error
	 * is logged, not thrown, and the formatted entry is returned.
	 */
	private static String sendTaskToAuditLog(PipelineTask task,
			InvalidPipelineTaskException e) {
		String cause = (e.getCause() != null ? e.getCause().getMessage() : null);
		String auditLogEntry = task.getAuditLogEntry();
		String entry = auditFormat.format(new Object[] { new Date(), auditLogEntry, cause });
		logger.trace("{}\n\t{}", auditLogEntry, cause);
		try {
			PipelineAgent._auditLog.write(entry);
			PipelineAgent._auditLog.flush();
		} catch (IOException io) {
			logger.error("Cannot write event to audit log : {}", io.getMessage());
		}
		return entry;
	}
	
}
