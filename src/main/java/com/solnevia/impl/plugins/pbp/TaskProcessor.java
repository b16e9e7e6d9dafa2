/*
 * Coordinates task preprocessing against a shared task context, which must be set before any other
 * method is called. preProcessTask lets a task record its lookups in the context's target finder
 * and marks that work is pending. preProcessAllTasks then runs the vertex pass and the edge pass
 * in that order, only when something is pending, and clears the flag. validateClass registers and
 * validates each class name at most once per processor.
 */
package com.solnevia.impl.plugins.pbp;

import com.google.common.hash.BloomFilter;
import com.solnevia.TaskManager;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineTask;
import com.solnevia.impl.plugins.pbp.pipelining.tasks.RepresentClass;
import com.solnevia.impl.plugins.pbp.pipelining.tasks.TaskUtils;
import com.solnevia.impl.plugins.pbp.tasking.PBPTaskContext;
import com.solnevia.tasking.RepresentVertexId;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TaskProcessor implements TaskManager {

    private static final Logger logger = LoggerFactory.getLogger(TaskProcessor.class);
    /**
     * Set by every preProcessTask call and cleared after a batch resolution, so an empty batch
     * issues no queries.
     */
    private boolean _preProcessingTasks = false;
    private PBPTaskContext _taskContext;
    private final Set<String> validatedClasses = new HashSet<>();

    public void setTaskAdded() {
        _preProcessingTasks = true;
    }
    protected PBPTaskContext getTaskContext() {
        return _taskContext;
    }
    public void setTaskContext(PBPTaskContext context) {
        _taskContext = context;
    }

    protected void validateClass(RepresentClass repClass) {
        Class<?> klass = TaskUtils.getClass(repClass);
        String className = klass.getName();
        if (!validatedClasses.contains(className)) {
            TaskUtils.registerAndValidateClass(repClass, klass);
            validatedClasses.add(className);
        }
    }

    public void preProcessTask(PipelineTask task) {
        setTaskAdded();
        task.preProcess(_taskContext.getTargetFinder(), _taskContext);
    }

    public void setVertexFilter(BloomFilter<RepresentVertexId> filter) {
        // Assumes the context's finder is a TargetFinderImpl; the filter applies only to proxies
        // created after this call.
        TargetFinderImpl finder = (TargetFinderImpl) _taskContext.getTargetFinder();
        finder.setFilter(filter);
    }

    public void preProcessAllTasks() {
        if (_preProcessingTasks) {
            TargetFinderImpl finder = (TargetFinderImpl) _taskContext.getTargetFinder();
            // The vertex pass comes first because the edge pass reads the ids it fills in.
            finder.findAllVertexTargets();
            finder.findAllEdgeTargets(_taskContext.getGraphDatabase(), _taskContext.getSession());

            _preProcessingTasks = false;
        }
    }
}
