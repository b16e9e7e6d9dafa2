package com.solnevia.impl.plugins.pbp.pipelining.tasks;

import com.google.common.base.Objects;
import com.solnevia.BaseVertex;
import com.solnevia.GraphRuntimeException;
import com.solnevia.impl.SolneVia;
import com.solnevia.tasking.QueryTask;
import com.solnevia.tasking.TargetFinder;
import com.solnevia.tasking.TaskContext;
import com.solnevia.tasking.TaskContext.ProcessState;
import com.objy.db.app.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple pipeline task to name a vertex.
 */
public class NameVertexTask extends QueryTask
{
    /**
     * The class level logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(NameVertexTask.class);
    
    private static final String NAME_MAP_KEY = "NamedVertexMap";

    /**
     * The name of the vertex.
     */
    private String _name;

    /**
     * The id of the vertex being named.
     */
    private long _targetId;

    /**
     * The target being named.
     */
    private transient BaseVertex _target;

    /**
     * Construct a vertex naming task.
     * @param name the name of the vertex
     * @param targetId the id of the vertex to be named
     */
    public NameVertexTask(String name, long targetId)
    {
        // Every naming task passes the same constant key to the superclass, unlike the triple
        // tasks, which key on a vertex value.
        super(NAME_MAP_KEY);
        _name = name;
        _targetId = targetId;
    }

    /**
     * Pre-processes the vertex naming task.
     * @param finder {@link com.solnevia.tasking.TargetFinder TargetFinder} to be used for locating vertices
     * @param context the context for this task
     */
    @Override
    public void preProcess(TargetFinder finder, TaskContext context)
    {
        fetch();
        // This needs a current session. A missing vertex fails the task before process runs.
        _target = (BaseVertex)SolneVia.getSessionData(Session.getCurrent()).getGraph().getVertex(_targetId);
        if(_target == null) throw new GraphRuntimeException("Vertex with id [" + _targetId
                + "] cannot be obtained.");
    }

    /**
     * Processes the vertex name action.
     * @param context the context for this task
     */
    @Override
    public void process(TaskContext context)
    {
        fetch();
        // _target is transient and set only in preProcess, so process relies on preProcess having
        // run on this same instance.
        context.getGraphDatabase().nameVertex(_name, _target);
        context.report(ProcessState.NAMED, _target);
    }

    /**
     * Logs the name and target information.
     * @param t the failure
     */
    @Override
    public void onTaskFailure(Throwable t)
    {
        fetch();
        // Only the name and target id are logged; the throwable is not.
        logger.debug(Objects.toStringHelper(NameVertexTask.class)
                .add("primaryKey", _name).add("targetId", _targetId).toString());
    }
}
