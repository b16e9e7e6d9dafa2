package com.solnevia.impl.plugins.pbp.pipelining.tasks;

import com.solnevia.BaseEdge;
import com.solnevia.BaseVertex;
import com.solnevia.EdgeKind;
import com.solnevia.GraphDatabase;
import com.solnevia.GraphRuntimeException;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.tasking.EdgeProxy;
import com.solnevia.tasking.EdgeRepresentation;
import com.solnevia.tasking.QueryTask;
import com.solnevia.tasking.TargetFinder;
import com.solnevia.tasking.TaskContext;
import com.solnevia.tasking.TaskContext.ProcessState;
import com.solnevia.tasking.VertexProxy;
import com.solnevia.tasking.VertexRepresentation;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task that creates or updates an origin vertex and the edge from it to an existing target vertex.
 */
public class BackwardsTripleTask extends QueryTask
{
    /**
     * The class level logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(BackwardsTripleTask.class);

    /**
     * The name of the origin vertex class.
     */
    private String _originClassName;

    /**
     * The primary key for locating the origin vertex.
     */
    private String _originPrimaryPair;

    /**
     * The origin vertex properties to be populated.
     */
    private String _originPropertyValuesJson;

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
     * The target value indicating the vertex being pointed to by the
     * edge associated with this task.
     */
    private long _edgeTargetId;

    /**
     * The bit mask of field modification status.
     */
    private byte _hasUpdateFlags = 0;

    /**
     * The vertex handled by this task.
     */
    protected transient VertexProxy _originVertex;

    /**
     * The edge handled by this task.
     */
    protected transient EdgeProxy _targetEdge;

    /**
     * The flag indicating an update to the vertex associated with this task.
     */
    protected static final byte ORIGIN_UPDATE_FLAG = 1;

    /**
     * The flag indicating an update to the edge associated with this task.
     */
    protected static final byte EDGE_UPDATE_FLAG = 2;

    /**
     * The flag indicating the vertex should be named.
     */
    protected static final byte NAME_FLAG = 4;

    /**
     * Constructs a triple task.
     * @param vertexRepresentation a {@link com.solnevia.tasking.VertexRepresentation VertexRepresentation} holding the origin vertex information
     * @param edgeRepresentation a {@link com.solnevia.tasking.EdgeRepresentation EdgeRepresentation} holding the edge information
     * @param targetId The id of target vertex.
     * @param inverse Whether to use inverse of edge kind.
     */
    public BackwardsTripleTask(VertexRepresentation vertexRepresentation, EdgeRepresentation edgeRepresentation,
            long targetId, boolean inverse)
    {
        super(String.valueOf(vertexRepresentation.getPrimaryValue()));

        // set the origin vertex;
        _originClassName = vertexRepresentation.getTargetClass().getName();
        // preProcess decodes this pair again, and its value must be a String, Integer or Long
        // there.
        _originPrimaryPair = TaskUtils.encodePrimary(vertexRepresentation.getPrimaryKey(), vertexRepresentation.getPrimaryValue());

        // add the property values (if any) to the set of changes
        _originPropertyValuesJson = vertexRepresentation.getFormattedJsonProperties();

        // set the edge;
        _edgeClassName = edgeRepresentation.getTargetClass().getName();
        // Property values are kept as one string. The getters split it back on "__IG_SEPARATOR__".
        _edgePropertyValuesJson = edgeRepresentation.getFormattedJsonProperties();
        if (inverse)
        {
            // The kind is stored as its ordinal in a byte and mapped back through
            // EdgeKind.values(), so reordering the EdgeKind constants changes the meaning of
            // stored tasks. With inverse set, the opposite kind is stored.
            _edgeKind = (byte)edgeRepresentation.getKind().opposite().ordinal();
        }
        else
        {
            _edgeKind = (byte)edgeRepresentation.getKind().ordinal();
        }
        _edgeWeight = edgeRepresentation.getWeight();
        // With no edge primary key the pair stays null. toString copes with a null decoded pair.
        if (edgeRepresentation.getPrimaryKey() != null)
        {
            _edgePrimaryPair = TaskUtils.encodePrimary(edgeRepresentation.getPrimaryKey(), edgeRepresentation.getPrimaryValue());
        }

        _edgeTargetId = targetId;

        // The flags combine as bits. A vertex update, an edge update and naming together give
        // 1|2|4 = 7.
        if (vertexRepresentation.hasUpdate())
        {
            _hasUpdateFlags |= ORIGIN_UPDATE_FLAG;
        }
        if (edgeRepresentation.hasUpdate())
        {
            _hasUpdateFlags |= EDGE_UPDATE_FLAG;
        }
        if (vertexRepresentation.shouldNameVertex())
        {
            _hasUpdateFlags |= NAME_FLAG;
        }

        // clean-up the input objects
        vertexRepresentation.clear();
        edgeRepresentation.clear();
    }
    
    /**
     * Constructs a triple task.
     * @param vertexRepresentation a {@link com.solnevia.tasking.VertexRepresentation VertexRepresentation} holding the origin vertex information
     * @param edgeRepresentation a {@link com.solnevia.tasking.EdgeRepresentation EdgeRepresentation} holding the edge information
     * @param targetVertexRepresentation a {@link com.solnevia.tasking.VertexRepresentation VertexRepresentation} holding the target vertex information
     * @param inverse Whether to use the inverse of the edge kind. 
     */
    public BackwardsTripleTask(VertexRepresentation vertexRepresentation, EdgeRepresentation edgeRepresentation,
            VertexRepresentation targetVertexRepresentation, boolean inverse)
    {
        // Only the target's primary id is kept. Its other values are not used or cleared.
        this(vertexRepresentation, edgeRepresentation, targetVertexRepresentation.getPrimaryId(), inverse);
    }
    
    /**
     * Initializes the origin vertex and outgoing edge from this task.
     * @param finder the current target finder
     * @param context the task context
     */
    @Override
    public void preProcess(TargetFinder finder, TaskContext context)
    {
        // Persistent fields are read only after fetch(), here and in every getter.
        fetch();

        Class targetClass = TaskUtils.getClass(_originClassName);
        Object[] origin = TaskUtils.decodePrimary(getOriginPrimaryPair());
        Object[] myEdge = TaskUtils.decodePrimary(getEdgePrimaryPair());

        String fieldName = (String) origin[0];
        // A value that is neither String nor Integer is cast to Long, and any other type throws
        // ClassCastException.
        if (origin[1] instanceof String)
        {
            String primaryValue = (String) origin[1];
            _originVertex = finder.getVertexProxy(targetClass, fieldName, primaryValue);
        }
        else if (origin[1] instanceof Integer)
        {
            int primaryValue = (Integer) origin[1];
            _originVertex = finder.getVertexProxy(targetClass, fieldName, primaryValue);
        }
        else
        {
            long primaryValue = (Long) origin[1];
            _originVertex = finder.getVertexProxy(targetClass, fieldName, primaryValue);
        }

        String edgePredicate = TaskUtils.getPredicateFromPrimaryPair(myEdge);
        // The edge is located by target id, origin proxy, edge class name and a predicate built
        // from the edge primary pair.
        _targetEdge = finder.getEdgeProxy(getEdgeTargetId(), _originVertex, getEdgeClassName(), edgePredicate);
        // A null proxy fails the task in preProcess, before process runs.
        if (_originVertex == null) throw new RuntimeException("Source vertex not initialized");
        if (_targetEdge == null) throw new RuntimeException("Target edge not initialized");
    }

    /**
     * Creates or updates the origin vertex and the edge associated with this task.
     *
     * @param context the task context
     */
    @Override
    public void process(TaskContext context)
    {
        fetch();

        // Get the database for this task
        GraphDatabase database = context.getGraphDatabase();

        String name = null;

        BaseVertex sourceVertex;
        String[] propertyValues = getOriginPropertyValues();
        // Creation takes precedence, and the origin update flag is not checked for a newly created
        // vertex.
        if (_originVertex.requiresCreation())
        {
            Class vertexClass = TaskUtils.getClass(getOriginClassName());

            // create the vertex instance
            sourceVertex = (BaseVertex) TaskUtils.getInstance(vertexClass);

            // assign the primary value
            Map<String, Object> props = TaskUtils.getCreatePropertyMapFromJsonArray(propertyValues);
            TaskUtils.setPropertiesOnCreate(sourceVertex, getOriginPrimaryPair(), props);

            // add the vertex to the graph
            long summaryVertexId = database.addVertex(sourceVertex);

            // add to filter.
            Object[] valuePair = TaskUtils.decodePrimary(getOriginPrimaryPair());
            String fieldName = (String) valuePair[0];
            Object value = valuePair[1];

            context.addToFilter(vertexClass, fieldName, value);

            // report the added vertex
            context.report(ProcessState.ADDED, sourceVertex);

            // Set to origin vertex with the newly created vertex
            _originVertex.set(sourceVertex);

            // Process the name for the vertex if needed.
            if ((_hasUpdateFlags & NAME_FLAG) != 0)
            {
                // Naming runs as a separate task keyed by the new vertex id. It only happens for
                // vertices created here, never for existing ones.
                database.submitTask(new NameVertexTask(getPrimaryFieldValue(), summaryVertexId));
            }
        }
        else if (hasUpdate(ORIGIN_UPDATE_FLAG))
        {
            // make sure the origin vertex exists
            sourceVertex = (BaseVertex) _originVertex.get();
            // An existing origin that cannot be loaded fails the task instead of being recreated.
            if(sourceVertex == null) throw new GraphRuntimeException("Vertex with id [" + _originVertex.getId() +
                    "] cannot be obtained.");
            sourceVertex.fetch();

            // update the properties on the origin vertex
            Map<String, Object> updateMap = TaskUtils.getUpdatePropertyMapFromJsonArray(propertyValues);
            Map<String, Object> addMap = TaskUtils.getAddPropertyMapFromJsonArray(propertyValues);
            TaskUtils.setPropertiesOnUpdate(sourceVertex, updateMap, addMap);

            // report the updated vertex
            context.report(ProcessState.UPDATED, sourceVertex);
        }

        EdgeKind kind;

        BaseEdge sourceEdge;
        propertyValues = getEdgePropertyValues();
        // A new edge is created only when the origin id is positive. Otherwise this branch creates
        // and reports nothing.
        if (_targetEdge.requiresCreation())
        {

            // the edge can only be created once the origin vertex has an id
            if (_originVertex.getId() > 0L)
            {
                Class<?> edgeClass = TaskUtils.getClass(getEdgeClassName());

                // create the edge instance
                sourceEdge = (BaseEdge) TaskUtils.getInstance(edgeClass);

                // assign the primary value (can be null)
                Map<String, Object> props = TaskUtils.getCreatePropertyMapFromJsonArray(propertyValues);
                TaskUtils.setPropertiesOnCreate(sourceEdge, getEdgePrimaryPair(), props);

                // The origin id passed to addEdge comes from the proxy. When the vertex was
                // created above, the proxy was set to it earlier in this method.
                kind = getEdgeKind();

                // add the edge to the graph
                database.addEdge(sourceEdge, this._originVertex.getId(), getEdgeTargetId(), kind, getEdgeWeight());

                // report the added edge
                context.report(ProcessState.ADDED, sourceEdge);

                // set the target edge proxy with the newly created edge
                _targetEdge.set(sourceEdge);
            }
        }
        else if (hasUpdate(EDGE_UPDATE_FLAG))
        {
            // make sure the edge exists
            sourceEdge = (BaseEdge) _targetEdge.get();
            // An existing edge that cannot be loaded fails the task instead of being recreated.
            if(sourceEdge == null) throw new GraphRuntimeException("Edge with id [" + _targetEdge.getId() +
                    "] cannot be obtained.");
            sourceEdge.fetch();

            // update the properties on the edge
            Map<String, Object> updateMap = TaskUtils.getUpdatePropertyMapFromJsonArray(propertyValues);
            Map<String, Object> addMap = TaskUtils.getAddPropertyMapFromJsonArray(propertyValues);
            TaskUtils.setPropertiesOnUpdate(sourceEdge, updateMap, addMap);

            // report the updated edge
            context.report(ProcessState.UPDATED, sourceEdge);
        }
    }

    /**
     * Logs source vertex, edge and target vertex information.
     * @param t the failure
     */
    @Override
    public void onTaskFailure(Throwable t)
    {
        // The throwable is not logged, only the task description at debug level.
        logger.debug("[Backwards Represent Task]: [Primary ID]: " + getPrimaryFieldValue() + toString());
    }

    protected String getOriginClassName()
    {
        fetch();
        return _originClassName;
    }

    protected String getOriginPrimaryPair()
    {
        fetch();
        return _originPrimaryPair;
    }

    protected String[] getOriginPropertyValues()
    {
        fetch();
        // An empty string gives a one-element array holding "", not an empty array.
        return _originPropertyValuesJson.split("__IG_SEPARATOR__");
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
        // Reverses the ordinal stored in the constructor, so it is only valid while EdgeKind keeps
        // its order.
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
        return _edgePropertyValuesJson.split("__IG_SEPARATOR__");
    }

    protected boolean hasUpdate(byte check)
    {
        fetch();
        return (_hasUpdateFlags & check) != 0;
    }

    /**
     * Obtains the edge target id.
     * @return the edge target id
     */
    protected long getEdgeTargetId()
    {
        fetch();
        return _edgeTargetId;
    }

    /**
     * Resolves the task into a readable string.
     */
    @Override
    public String toString()
    {
        fetch();
        StringBuffer buf = new StringBuffer();

        Object[] sourcePair = TaskUtils.decodePrimary(_originPrimaryPair);
        Object[] edgePair = TaskUtils.decodePrimary(_edgePrimaryPair);

        buf.append("\n\tSource : ").append(_originClassName)
           .append(" [Primary]:").append(sourcePair[0]).append(": ").append(sourcePair[1])
           .append(" ").append(_originPropertyValuesJson);
        buf.append("\n\tEdge : ").append(_edgeClassName);
        if (edgePair != null)
        {
            buf.append(" [Primary]:").append(edgePair[0]).append(": ").append(edgePair[1]);
        }
        buf.append(" ").append(_edgePropertyValuesJson)
           .append(EdgeKind.values()[_edgeKind]).append(" ").append(_edgeWeight).append(" ");
        // The target id is shown as an Objectivity OID string, not as a raw long.
        buf.append("\n\tTarget : ").append(ObjectivityUtilities.getOidFromLong(getEdgeTargetId()).getString()).append(" ");

        return buf.toString();
    }
}
