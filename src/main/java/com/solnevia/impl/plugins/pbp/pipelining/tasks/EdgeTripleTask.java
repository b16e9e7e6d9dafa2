package com.solnevia.impl.plugins.pbp.pipelining.tasks;

import com.solnevia.BaseEdge;
import com.solnevia.EdgeKind;
import com.solnevia.GraphDatabase;
import com.solnevia.GraphRuntimeException;
import com.solnevia.tasking.EdgeProxy;
import com.solnevia.tasking.EdgeRepresentation;
import com.solnevia.tasking.QueryTask;
import com.solnevia.tasking.TargetFinder;
import com.solnevia.tasking.TaskContext;
import com.solnevia.tasking.TaskContext.ProcessState;
import com.solnevia.tasking.VertexRepresentation;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task which handles the creation or update of a single edge within the graph database.
 *
 */
public class EdgeTripleTask extends QueryTask
{
    /**
     * The class level logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(EdgeTripleTask.class);
    
    /**
     * The source id.
     */
    private long _originId;

    /**
     * The target id.
     */
    private long _targetId;

    /**
     * The name of the edge class.
     */
    private String _edgeClassName;

    /**
     * The properties for the edge.
     */
    private String _edgePropertyValuesJson;

    /**
     * The primary key for locating the edge.
     */
    private String _edgePrimaryPair = null;

    /**
     * The kind of edge.
     */
    private byte _edgeKind;

    /**
     * The weight of the edge.
     */
    private short _edgeWeight;

    /**
     * The bit mask of field modification status.
     */
    private byte _hasUpdateFlags = 0;

    /**
     * The edge handled by this task.
     */
    protected transient EdgeProxy _targetEdge;

    /**
     * The flag indicating an update to the edge associated with this task.
     */
    protected static final byte EDGE_UPDATE_FLAG = 1;
    
    /**
     * Constructs an EdgeTripleTask
     * @param originVertexRepresentation the source vertex representation
     * @param edgeRepresentation the edge representation
     * @param targetVertexRepresentation the target vertex representation
     */
    public EdgeTripleTask(VertexRepresentation originVertexRepresentation,
            EdgeRepresentation edgeRepresentation, VertexRepresentation targetVertexRepresentation)
    {
        // The key passed to the superclass is the origin's primary id in decimal, for example 42
        // becomes "42".
        super(Long.toString(originVertexRepresentation.getPrimaryId()));
        
        // Set the origin and target ids.
        _originId = originVertexRepresentation.getPrimaryId();
        _targetId = targetVertexRepresentation.getPrimaryId();

        // Set the edge.
        _edgeClassName = edgeRepresentation.getTargetClass().getName();
        _edgePropertyValuesJson = edgeRepresentation.getFormattedJsonProperties();
        // There is no inverse option here; the kind is stored as-is as its ordinal and mapped back
        // by getEdgeKind.
        _edgeKind = (byte)edgeRepresentation.getKind().ordinal();
        _edgeWeight = edgeRepresentation.getWeight();

        // Without an edge primary key the pair stays null, and toString skips it.
        if (edgeRepresentation.getPrimaryKey() != null)
        {
            _edgePrimaryPair = TaskUtils.encodePrimary(edgeRepresentation.getPrimaryKey(),
                    edgeRepresentation.getPrimaryValue());
        }

        // Check for updates.
        if (edgeRepresentation.hasUpdate())
        {
            // Here EDGE_UPDATE_FLAG is 1, while in BackwardsTripleTask the value 1 means an origin
            // update.
            _hasUpdateFlags |= EDGE_UPDATE_FLAG;
        }

        // Clean up the edge representation.
        edgeRepresentation.clear();
    }

    /**
     * Pre-process the edge task by locating the target edge.
     *
     * @param finder TargetFinder used to locate edges for this task
     * @param context Task context for this edge task
     */
    @Override
    public void preProcess(TargetFinder finder, TaskContext context)
    {
        // The edge is looked up by origin and target ids alone. Class name and primary pair play
        // no part in the lookup.
        fetch();

        // Attempt to find the target edge for this task.
        _targetEdge = finder.getEdgeProxy(_originId, _targetId);

        // Make sure it worked.
        if (_targetEdge == null) throw new RuntimeException("Target edge not initialized");
    }

    /**
     * Processes the edge task.
     *
     * @param context Task context for this edge task
     */
    @Override
    public void process(TaskContext context)
    {
        fetch();

        // Let's work on the new edge...
        GraphDatabase database = context.getGraphDatabase();
        BaseEdge newEdge;

        String[] propertyValues = getEdgePropertyValues();
        // Creation takes precedence, and the update flag is only checked for an edge that already
        // exists.
        if (_targetEdge.requiresCreation())
        {
            // Create the edge instance.
            newEdge = (BaseEdge)TaskUtils.getInstance(TaskUtils.getClass(getEdgeClassName()));
 
            // Set the property values on the newly created edge instance.
            Map<String, Object> props = TaskUtils.getCreatePropertyMapFromJsonArray(propertyValues);
            TaskUtils.setPropertiesOnCreate(newEdge, getEdgePrimaryPair(), props);

            // Add the new edge and associate it with the edge proxy.
            database.addEdge(newEdge, _originId, _targetId, getEdgeKind(), getEdgeWeight());
            // The proxy is set only after addEdge, so it holds an edge that has already been
            // added.
            _targetEdge.set(newEdge);

            context.report(ProcessState.ADDED, newEdge);
        }
        else if ((_hasUpdateFlags & EDGE_UPDATE_FLAG) != 0)
        {
            // Get the edge.
            newEdge = (BaseEdge)_targetEdge.get();
            // A missing existing edge fails the task instead of being recreated.
            if(newEdge == null) throw new GraphRuntimeException("Edge with id [" + _targetEdge.getId() +
                    "] cannot be obtained.");

            // Fetch the edge.
            newEdge.fetch();

            // Update the properties on the edge.
            Map<String, Object> updateMap = TaskUtils.getUpdatePropertyMapFromJsonArray(propertyValues);
            Map<String, Object> addMap = TaskUtils.getAddPropertyMapFromJsonArray(propertyValues);
            TaskUtils.setPropertiesOnUpdate(newEdge, updateMap, addMap);

            context.report(ProcessState.UPDATED, newEdge);
        }
    }

    /**
     * Called when the task fails.
     *
     * @param t The throwable causing the failure
     */
    @Override
    public void onTaskFailure(Throwable t)
    {
        // The throwable is not logged, only the task description at debug level.
        logger.debug("[Triple Upsert Task]: [Primary ID]: " + getPrimaryFieldValue() + toString());
    }

    protected String getEdgeClassName()
    {
        fetch();
        return _edgeClassName;
    }

    protected String getEdgePrimaryPair()
    {
        fetch();
        return _edgePrimaryPair;
    }

    protected EdgeKind getEdgeKind()
    {
        fetch();
        return EdgeKind.values()[_edgeKind];
    }

    protected short getEdgeWeight()
    {
        fetch();
        return Short.valueOf(_edgeWeight);
    }

    protected String[] getEdgePropertyValues()
    {
        fetch();
        // An empty string gives a one-element array holding "", not an empty array.
        return _edgePropertyValuesJson.split("__IG_SEPARATOR__");
    }

    protected boolean hasUpdate(byte check)
    {
        fetch();
        return (_hasUpdateFlags & check) != 0;
    }
    
    /**
     * Resolves the edge triple task into a readable string.
     */
    @Override
    public String toString()
    {
        fetch();
        StringBuffer buf = new StringBuffer();

        Object[] edgePair = TaskUtils.decodePrimary(_edgePrimaryPair);

        buf.append("\n\tSource : ").append(_originId);
        buf.append("\n\tEdge : ").append(_edgeClassName);
        if (edgePair != null)
        {
            buf.append(" [Primary]:").append(edgePair[0]).append(": ").append(edgePair[1]);
        }
        buf.append(" ").append(_edgePropertyValuesJson)
           .append(EdgeKind.values()[_edgeKind]).append(" ").append(_edgeWeight).append(" ");
        // The target is printed as a raw long, not converted to an OID string.
        buf.append("\n\tTarget : ").append(_targetId);

        return buf.toString();
    }
}
