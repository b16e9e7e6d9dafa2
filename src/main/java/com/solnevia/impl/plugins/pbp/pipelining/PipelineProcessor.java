/*
 * Drains one task container of a pipeline in two phases that must run in order. preProcessPipeline
 * takes the first container handle from the PipelineHandle, locks it and scans its PipelineTask
 * objects up to the work limit. Each non-dormant task is preprocessed through the worker's
 * TaskProcessor and filed in _taskOrganiser under the container of its target. processPipeline
 * then reads those bins and _containerId. It tries one bulk open of the external target
 * containers, write-locks the task container, runs each task and deletes finished ones through the
 * native binding. Both phases record elapsed time and a task count for the getters.
 */
package com.solnevia.impl.plugins.pbp.pipelining;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pbp.PBPWorker;
import com.solnevia.impl.plugins.pbp.TaskProcessor;
import com.solnevia.impl.plugins.pbp.tasking.PBPTaskContext;
import com.solnevia.tasking.InvalidTargetException;
import com.solnevia.tasking.QueryTask;
import com.objy.db.FetchCompletedWithErrors;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.Iterator;
import com.objy.db.app.Session;
import com.objy.db.app.ooId;
import com.objy.db.app.storage.ooContObj;
import com.objy.pm.ExceptionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineProcessor
{
    private static final Logger logger = LoggerFactory.getLogger(PipelineProcessor.class);
    
    private PBPTaskContext _objyContext = null;
    private PipelineHandle  _handle = null;
    private Map<ooId, List<PipelineTask>> _taskOrganiser = null; // Gather up the tasks according to container they refer to.
    /**
     * Upper bound on tasks binned per preProcessPipeline call; the scan stops once _taskCount
     * reaches it.
     */
    private int _workLimit;
    /**
     * Oid of the task container picked by preProcessPipeline, or null when the handle had no
     * container; processPipeline processes nothing while it is null.
     */
    private ooId _containerId;
    
    // Timing Information
    private long _preprocessTime;
    /**
     * Both timing fields hold a start timestamp while their phase runs and the elapsed
     * milliseconds only after a normal return; a phase that throws leaves the raw timestamp
     * behind.
     */
    private long _processTime;
    /**
     * Reused by both phases: after preProcessPipeline it counts binned tasks, after
     * processPipeline it counts tasks whose ids were deleted.
     */
    private long _taskCount;

    /**
     * Only stores its arguments; _taskOrganiser stays null until preProcessPipeline runs, so
     * calling processPipeline first ends in a NullPointerException from its finally block.
     */
    public PipelineProcessor(PBPTaskContext objyContext, PipelineHandle handle, int workLimit)
    {
        _objyContext = objyContext;
        _handle = handle;
        _workLimit = workLimit;
    }
    
    /**
     * Returns the whole pipeline handle given to the constructor, not a single container.
     */
    public PipelineHandle getWorkContainer()
    {
        return _handle;
    }
    
    public void preProcessPipeline()
    {  
        _preprocessTime = System.currentTimeMillis();

        if (logger.isDebugEnabled())
        {
            logger.debug("Preprocessing tasks from pipeline [{}]", ObjectivityUtilities.getOidFromLong(_handle.getPipelineId()).getString());
        }

        // Preprocess all of the tasks
        _taskOrganiser = new HashMap<ooId, List<PipelineTask>>();
        // Declared outside the try so the finally block can close the scan on every path.
        Iterator it = null;
        
        // Get the task processor from the worker and configure it with the vertex filter.
        TaskProcessor taskProcessor = ((PBPWorker)_objyContext.getPlacementWorker()).getPipelineManager();
        // Context and vertex filter are set on the task processor before any preProcessTask call,
        // so each task is preprocessed under this pipeline's settings.
        taskProcessor.setTaskContext(_objyContext);
        taskProcessor.setVertexFilter(_handle.getVertexFilter());
        
        PipelineContainerHandle currentContainer = null;
        // Take the next container with tasks that need processing.  
        _taskCount = 0;
        // Reset so that an empty handle leaves it null, which makes processPipeline skip task
        // processing.
        _containerId = null;
        java.util.Iterator iterator = _handle.iterator();
        // An if, not a loop, so each call handles at most one task container, the first the handle
        // yields.
        if (iterator.hasNext()) 
        {
            PipelineContainerHandle nextContainer = (PipelineContainerHandle) iterator.next();
            
            currentContainer = nextContainer;
           
            try
            {
                _containerId = nextContainer.getContainerOid();
                // A failed lock is only logged at debug below; the scan still runs on this
                // container.
                ObjectivityUtilities.doAtomicLockForObject(_objyContext.getSession(), _containerId, 10);
            }
            catch (Exception ex)
           { 
               logger.debug("Cannot lock task container {} for processing, aborting", nextContainer.getContainerOid().getString());
           }
            
            // Traverse the tasks of the container
            try
            {
                // Looks the container up through the session's federated database and scans it for
                // objects of the PipelineTask class.
                it = ((ooContObj)_objyContext.getSession().getFD().objectFrom(nextContainer.getContainerOid())).scan(PipelineTask.class.getName());
                // Dormant and failing tasks are not counted, so the scan may read more than
                // _workLimit objects: a limit of 100 with 5 dormant tasks reads at least 105.
                while (it.hasNext() && _taskCount < _workLimit)
                {
                    // Preprocess all of the tasks.  Record any exceptions and log but continue.
                    PipelineTask nextTask = ((PipelineTask)it.next());
                    try
                    {
                        // Dormant tasks are neither preprocessed nor binned, so they stay in the
                        // container untouched.
                        if (nextTask.isDormant()) 
                        {
                            if (logger.isTraceEnabled())
                            {
                                final String oid = (nextTask != null) ? nextTask.getOid().getString() : "null";
                                logger.trace("Task preprocessing skipped for {} because the task is marked dormant", oid);
                            }
                            continue;
                        }

                        // If this throws, the task is not binned or counted and the catch below
                        // only logs it.
                        taskProcessor.preProcessTask(nextTask);

                        // Bin the preprocessed task according to the target container.
                        ooId targetContainerOid = ObjectivityUtilities.getContainerOidFromLong(nextTask.getTargetId());
                        List<PipelineTask> taskQueue = _taskOrganiser.get(targetContainerOid);
                        // The list is created on the first task for a target container and fetched
                        // back, so later tasks append to the same list.
                        if (taskQueue == null)
                        {
                            _taskOrganiser.put(targetContainerOid, new ArrayList<PipelineTask>());
                            taskQueue = _taskOrganiser.get(targetContainerOid);
                        }
                        taskQueue.add(nextTask);
                        _taskCount++;
                    }
                    catch (Exception ex)
                    {
                        final String oid = (nextTask != null) ? nextTask.getOid().getString() : "null";
                        if (logger.isDebugEnabled())
                        {
                            logger.warn("Task preprocessing failed for {}", oid, ex);
                        }
                        else
                        {
                            logger.warn("Task preprocessing failed for {} : {}", oid, ex.toString());
                        }
                    }
                }
                // An exhausted scan removes the container from the handle so the next call moves
                // on; a scan stopped by the work limit leaves it in place to be picked again.
                if (!it.hasNext())
                {
                    logger.debug("Container count : {}", _handle.getContainerCount());                    
                    iterator.remove();
                }
                else
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Task container [{}] needs to be reprocessed because it is non-empty.", currentContainer.getContainerOid().getString());
                    }
                }
            }
            catch (ObjyRuntimeException ex)
            {
                // Scan failures are logged with their cause and rethrown, which skips
                // preProcessAllTasks and the final timing.
                if (ex.getCause() != null)
                {
                    logger.warn("Caused by...", ex.getCause());
                }
                logger.warn(ObjectivityUtilities.formatObjyRuntimeException(ex));
                throw ex;
            }
            finally
            {
                // Closes the scan on both the normal and the rethrow path, but only while it is
                // still open.
                if ((it != null) && (it.isOpen()))
                {
                    it.close();
                }
            }
        }
        
        try
        {
            // Runs after all per-task preprocessing, even when no container was taken; only an
            // ObjyRuntimeException is caught and logged, other exceptions propagate.
            taskProcessor.preProcessAllTasks();
        }
        catch (ObjyRuntimeException ex)
        {
            logger.warn("Target Manager has failed to preprocess all tasks due to ObjyRuntimeException: {}", ObjectivityUtilities.formatObjyRuntimeException(ex));
        }
        
        _preprocessTime = System.currentTimeMillis() - _preprocessTime;
    }
    
    public void processPipeline()
    {   
        _processTime = System.currentTimeMillis();

        // True while the target containers still have to be locked one by one.
        boolean containersLocked = true;
        // Reset so that after this phase the field counts deleted tasks rather than binned ones.
        _taskCount = 0;
        try
        {
            logger.debug("Done preProcessing... attempting to lock all containers");

            // Obtain a lock for each container containing a task for the pipeline in one bulk open.
            try
            {
                // Only external targets go into the bulk open; internal ids are never locked here
                // or in processContainerTasks.
                ooId[] asArray = getExternalContainerTargets(_taskOrganiser.keySet().toArray(new ooId[0]));
                _objyContext.getSession().openContainers(asArray, 2);
                // Reached only when the bulk open succeeds; any exception leaves the flag true, so
                // processContainerTasks locks each external target itself.
                containersLocked = false;
                logger.debug("Got lock for processing all containers");
            }
            catch (Exception ex)
            {
                logger.debug("Cannot lock all containers at once", ex);
            }

            // With no task container chosen nothing is processed, and the finally block still
            // clears the bins.
            if (_containerId != null)
            {
                try
                {
                    // The task container is write-locked before processing because processing
                    // marks tasks modified and deletes them.
                    ObjectivityUtilities.doAtomicWriteLockForObject(_objyContext.getSession(), _containerId);
                }
                catch (ObjyRuntimeException ex)
                {
                    logger.debug("Cannot lock task container {} for processing, aborting: {}", _containerId.getString(), ObjectivityUtilities.formatObjyRuntimeException(ex));
                    // Rethrown, so no bin is processed; the finally block still clears them.
                    throw ex;
                }
                
                try
                {
                    long totalQueuedTaskCount = 0;
                    for (ooId nextContainerId : _taskOrganiser.keySet())
                    {
                        List<PipelineTask> nextTaskQueue = _taskOrganiser.get(nextContainerId);
                        try
                        {
                            // Returns how many tasks of this bin were deleted after processing; 0
                            // when the target lock failed or the target container was missing.
                            int processedCount = processContainerTasks(nextContainerId, nextTaskQueue, containersLocked);
                            _taskCount += processedCount;
                            // A bin counts toward the total even when processContainerTasks
                            // returned 0; if it throws, neither counter is updated and the loop
                            // ends.
                            totalQueuedTaskCount += nextTaskQueue.size();
                        }
                        finally
                        {
                            // Entries in the map must be cleared
                            nextTaskQueue.clear();
                        }
                    }
                    // Equal only when every queued task was deleted: 10 queued with 2 kept for
                    // retry logs "Only 8 out of 10"; tasks dropped for a missing container also
                    // count as unprocessed.
                    if (_taskCount == totalQueuedTaskCount)
                    {
                        logger.info("{} out of {} tasks processed for pipeline container [{}]", _taskCount, totalQueuedTaskCount, _containerId.getString());
                    }
                    else
                    {
                        logger.warn("Only {} out of {} tasks processed for pipeline container [{}].", _taskCount, totalQueuedTaskCount, _containerId.getString());
                    }
                }
                catch (FetchCompletedWithErrors ex)
                {
                    // Logged with its cause and rethrown; _processTime then keeps the start
                    // timestamp.
                    if (ex.getCause() != null)
                    {
                        logger.debug("Caused by...", ex.getCause());
                    }
                    logger.debug(ObjectivityUtilities.formatFetchWithErrorsException(ex), ex);
                    throw ex;
                }
            }
        }
        finally
        {
            // Runs on every outcome, so no task objects are held in the bins after the run.
            _taskOrganiser.clear();
        }
        _processTime = System.currentTimeMillis() - _processTime;
     }
    
    public long getPreprocessTime()
    {
        return _preprocessTime;
    }
    
    public long getProcessTime()
    {
        return _processTime;
    }
    
    /**
     * Meaning depends on the last phase run: binned tasks after preProcessPipeline, deleted tasks
     * after processPipeline.
     */
    public long getTaskCount()
    {
        return _taskCount;
    }

    // Keep only the target containers that are not internal
    private static ooId[] getExternalContainerTargets(ooId[] targetIds)
    {
        ArrayList<ooId> tempList = new ArrayList<ooId>();
        for (ooId nextId : targetIds)
        {
            if (!targetContainerIsInternal(nextId))
            {
                tempList.add(nextId);
            }
        }
        // Input order is kept; when every target is internal the result is empty and the bulk open
        // receives an empty array.
        return  tempList.toArray(new ooId[0]);
    }

    /**
     * Locks one external target container if needed, runs its bin of tasks and deletes those
     * processTask hands back, returning how many were deleted.
     */
    private int processContainerTasks(ooId nextContainerId, List<PipelineTask> taskQueue, boolean containersLocked)
    {
        boolean isInternalTarget = targetContainerIsInternal(nextContainerId);
        
        if (containersLocked && !isInternalTarget)  // The bulk lock failed, so external target containers are locked one by one.
        {
            try
            {
                ObjectivityUtilities.doAtomicWriteLockForObject(_objyContext.getSession(), nextContainerId);
                logger.debug("Got lock for processing {} tasks for target container [{}]", taskQueue.size(), nextContainerId.getString());
            }
            catch (ObjyRuntimeException ex)
            {
                // Either of the two error ids checked by isContainerNotFoundException is taken as
                // the target container being gone.
                if (isContainerNotFoundException(ex))
                {                        
                    // Delete the tasks as the container no longer exists.
                    logger.warn("Container " + nextContainerId.getString() + " was not found. Deleting all associated tasks.", ex);
                    
                    // Ids of all queued tasks are collected and deleted unprocessed, and 0 is
                    // returned, so none counts as processed.
                    long[] deletes = new long[taskQueue.size()];
                    for (int i = 0; i < taskQueue.size(); i++)
                    {
                        deletes[i] = ObjectivityUtilities.getIdForObject(taskQueue.get(i));
                    }
                    _objyContext.getNativeBinding().deleteTasks(deletes);
                    return 0;
                }
                logger.debug("Cannot lock to process tasks for target container [{}] : {}", nextContainerId.getString(), ObjectivityUtilities.formatObjyRuntimeException(ex));
                // Any other database error is rethrown and stops the loop in processPipeline.
                throw ex;
            }
            catch (Exception ex)
            {
                // Skip to the next container.
                logger.error("Cannot lock to process tasks for target container [{}] : {}", nextContainerId.getString(), ex.getMessage());
                // A non-database failure skips only this container; its tasks stay stored and are
                // found again on a later run.
                return 0;
            }
        }
        else if (!isInternalTarget)
        {
            logger.debug("Processing {} tasks for target container [{}] (prelocked)", taskQueue.size(), nextContainerId.getString());
        }
        else
        {
            logger.debug("Processing {} tasks", taskQueue.size());
        }
        
        // processedTasks is filled from index 0 with the ids processTask returns, and
        // processedCount marks how far.
        int processedCount = 0;
        long[] processedTasks = new long[taskQueue.size()];
        for (PipelineTask nextTask : taskQueue)
        {
            long result = processTask(nextTask);
            // Zero from processTask means keep the task; any other value is the id of a task to
            // delete.
            if (result != 0L)
            {
                processedTasks[processedCount++] = result; // Got the ids of the tasks to delete
            }
        }
        // A full array is passed as is; otherwise only the filled prefix goes on, so with 5 queued
        // and 3 deletable a copy of length 3 is passed and no zero ids reach deleteTasks.
        if (processedCount == taskQueue.size())
        {
            _objyContext.getNativeBinding().deleteTasks(processedTasks);
        }
        else
        {
            _objyContext.getNativeBinding().deleteTasks(Arrays.copyOf(processedTasks, processedCount));
        }
        return processedCount;
    }
    
    /**
     * True when any error in the exception's list carries one of the two ids checked, not only the
     * first.
     */
    private static boolean isContainerNotFoundException(ObjyRuntimeException ex)
    {
        for (ExceptionInfo nextErrorInfo : (Vector<ExceptionInfo>)ex.errors())
        {
            if (nextErrorInfo.getId() == 2173L || nextErrorInfo.getId() == 4507L)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Internal means both the database and the container parts of the id are zero; such ids are
     * never locked and canFindObject treats them as present.
     */
    private static boolean targetContainerIsInternal(ooId instanceId)
    {
        return (instanceId.getDB() == 0 && instanceId.getOC() == 0);
    }

    /**
     * Runs one task and returns its id when it should be deleted or 0 when it should stay stored.
     */
    private long processTask(PipelineTask task)
    {
        try
        {
            // Cancel if deletion was requested.
            if (task.shouldDelete())
            {
                // Tasks past their failure limit with the DELETE strategy are deleted without
                // being processed.
                return ObjectivityUtilities.getIdForObject(task);
            }
            
            // Do nothing if the task was marked dormant
            if (task.isDormant())
            {
                return 0L;
            }
            
            // Edge pipelining state in the shared context is reset before every task so nothing
            // carries over from the previous one.
            _objyContext.resetPipeliningForEdges();
            
            task.process(_objyContext);
            
            // A success that still needs reruns bumps retryCount and keeps the task; the task is
            // deleted on the first success where retryRequired is false.
            if (task.retryRequired()) 
            {
                task.retryOnSuccess();

                // Keep the task for another run
                return 0;
            }
            return ObjectivityUtilities.getIdForObject(task);
        }
        catch (Exception ex)
        {
            final String oid = task.getOid().getString();
            String exceptionMessage = ex.getMessage();
            
            // When an edge endpoint could not be opened, check whether the target (and peer) objects really are missing.
            if (!(task instanceof QueryTask) && 
                    (ex instanceof InvalidTargetException || 
                     ((exceptionMessage != null) && (exceptionMessage.equals("Unable to open edge endpoints.") && (!isTargetFound(task))) 
                     )))
            {
                // The target is gone, so the task is deleted.
                logger.warn("Deleting target task {} since target object was not found: {}", oid, exceptionMessage);
                return ObjectivityUtilities.getIdForObject(task);
            }
            else
            {
                if (ex instanceof ObjyRuntimeException)
                {
                    ObjyRuntimeException objEx = (ObjyRuntimeException)ex;
                    // May throw SchemaRefreshRequiredException straight out of processTask, past
                    // processContainerTasks, so no failure is recorded for this task and that
                    // bin's deletes are skipped.
                    throwSchemaExceptionIfNecessary(objEx);
                    
                    logger.warn(ObjectivityUtilities.formatObjyRuntimeException(objEx));

                }
                else
                {
                    logger.warn("Task exception : [taskId={}] : ", oid, ex);
                }
            }
            try
            {
                // The failure hook runs first, then retryOnFailure raises the failure counter that
                // isDormant and shouldDelete read on later runs.
                task.onTaskFailure(ex);
                
                task.retryOnFailure();
                
                return 0;
            }
            catch (Exception ex1)
            {
                // If the hook or the counter update throws, the error is only logged and the task
                // is kept.
                logger.debug("Exception thrown while trying to log failure and retry task [{}].", oid, ex1);
            }
            return 0;
        }        
    }

    // Throw a SchemaRefreshRequiredException if the first error is code 2545.
    private void throwSchemaExceptionIfNecessary(ObjyRuntimeException objEx) throws SchemaRefreshRequiredException
    {
        // A null or empty error list throws nothing, and only the first error is checked, unlike
        // isContainerNotFoundException.
        Vector<ExceptionInfo> errors = objEx.errors();
        if ((errors != null) && (!errors.isEmpty()))
        {
            ExceptionInfo firstError = errors.firstElement();
            long errorCode = firstError.getId();
            if (errorCode == 2545L) 
            {
                throw new SchemaRefreshRequiredException();
            }
        }
    }
    
    /**
     * Reports false when the target is missing and, for an EdgeEndpointTask, also when its peer is
     * missing.
     */
    private boolean isTargetFound(PipelineTask bdlTask)
    {
        // Check that the target object (and for an edge endpoint task, its peer) still exists.
        Session session = _objyContext.getSession();
        if (!canFindObject(session, ObjectivityUtilities.getOidFromLong(bdlTask.getTargetId())))
        {
            return false; // The target object cannot be found
        }
        if (bdlTask instanceof EdgeEndpointTask)
        {
            EdgeEndpointTask edgeTask = (EdgeEndpointTask)bdlTask;
            return canFindObject(session, ObjectivityUtilities.getOidFromLong(edgeTask.getPeerId())); 
        }
        return true;
    }

    private boolean canFindObject(Session session, ooId objectId) 
    {
        // Internal ids are counted as found without a lookup; a failed lookup is logged as a
        // warning before returning false.
        if (targetContainerIsInternal(objectId) || ObjectivityUtilities.canFindObject(session, objectId))
        {
            return true;
        }        
        logger.warn("Target object {} was not found.", objectId.getString());
        return false;
    }
}
