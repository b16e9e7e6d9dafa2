/*
 * Carries one origin, edge and target triple through the pipelined tasking flow as a queued query
 * task. The constructor flattens three representations into strings, a byte kind, a short weight
 * and a bit set of update and naming flags, then clears the representations. preProcess must run
 * first: it decodes the stored primary pairs and asks the TargetFinder for proxies of both
 * vertices and the edge. process then creates or updates the origin vertex, hands a missing target
 * vertex and its edge to a BackwardsTripleTask, and otherwise creates or updates the edge between
 * the two proxies' ids, reporting each change to the TaskContext.
 */
package com.solnevia.impl.plugins.pbp.pipelining.tasks;

import com.solnevia.BaseEdge;
import com.solnevia.BaseVertex;
import com.solnevia.EdgeKind;
import com.solnevia.GraphDatabase;
import com.solnevia.GraphRuntimeException;
import com.solnevia.tasking.EdgeProxy;
import com.solnevia.tasking.EdgeRepresentation;
import com.solnevia.tasking.QueryTask;
import com.solnevia.tasking.RepresentEdgeId;
import com.solnevia.tasking.RepresentVertexId;
import com.solnevia.tasking.TargetFinder;
import com.solnevia.tasking.TaskContext;
import com.solnevia.tasking.VertexProxy;
import com.solnevia.tasking.VertexRepresentation;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepresentTripleTask extends QueryTask
{
    private static final Logger logger = LoggerFactory.getLogger(RepresentTripleTask.class);
    
    private String             _originClassName;
    /**
     * Holds the origin's primary key and value as one string made by TaskUtils.encodePrimary;
     * decodePrimary turns it back into an array with the key name at index 0 and the value at
     * index 1.
     */
    private String             _originPrimaryPair;               // Property
    // name:value/primary
    // key:value
    private String             _originPropertyValuesJson;

    private String             _targetClassName;
    private String             _targetPrimaryPair;               // Property
    // name:value/primary
    // key:value
    private String             _targetPropertyValuesJson;

    private String             _edgeClassName;
    private String             _edgePropertyValuesJson;
    /**
     * Stays null when the edge representation has no primary key; process then builds a
     * RepresentEdgeId from class, kind and weight only.
     */
    private String             _edgePrimaryPair = null;          // Property
    // name:value/primary
    // key:value
    private byte               _edgeKind;
    private short              _edgeWeight;

    /**
     * Bit set built from the five flag constants below. For example, an origin that has an update
     * and asks to be named gives 0x01 | 0x08 = 0x09.
     */
    private byte               _hasUpdateFlags = 0;

    /**
     * Filled by preProcess and read by process; being transient, they are skipped when the task is
     * serialized and must be resolved again by preProcess.
     */
    protected transient VertexProxy _originVertex;
    protected transient VertexProxy _targetVertex;
    protected transient EdgeProxy   _targetEdge;
    protected transient String      _originPrimaryKey;
    protected transient String      _targetPrimaryKey;

    /**
     * Each flag is a distinct bit, so several can be OR-ed into _hasUpdateFlags and tested
     * separately with a mask.
     */
    protected static final byte ORIGIN_UPDATE_FLAG = (byte) 0x01;
    protected static final byte TARGET_UPDATE_FLAG = (byte) 0x02;
    protected static final byte EDGE_UPDATE_FLAG   = (byte) 0x04;
    protected static final byte ORIGIN_NAME_FLAG   = (byte) 0x08;
    protected static final byte TARGET_NAME_FLAG    = (byte) 0x10;  
    
    /**
     * Builds the task from the origin, edge and target representations; the origin's primary
     * value serves as the task's primary field value.
     * @param originRepresentation the {@link VertexRepresentation} for the origin vertex
     * @param edgeRepresentation the {@link EdgeRepresentation} representation for the edge
     * @param targetRepresentation the {@link VertexRepresentation} for the target vertex
     */
    public RepresentTripleTask(VertexRepresentation originRepresentation, EdgeRepresentation edgeRepresentation, VertexRepresentation targetRepresentation) {
        // The task's primary field value is the origin primary value as text, so a numeric value
        // 42 becomes "42"; the same string is later passed to NameVertexTask.
        super(String.valueOf(originRepresentation.getPrimaryValue()));
        
        // STORE ORIGIN REPRESENTATION
        _originClassName = originRepresentation.getTargetClass().getName();
        _originPrimaryPair = TaskUtils.encodePrimary(originRepresentation.getPrimaryKey(),originRepresentation.getPrimaryValue());
        _originPropertyValuesJson = originRepresentation.getFormattedJsonProperties();
        
        // STORE TARGET REPRESENTATION
        _targetClassName = targetRepresentation.getTargetClass().getName();
        _targetPrimaryPair = TaskUtils.encodePrimary(targetRepresentation.getPrimaryKey(),targetRepresentation.getPrimaryValue());        
        _targetPropertyValuesJson = targetRepresentation.getFormattedJsonProperties();

        // STORE EDGE REPRESENTATION
        _edgeClassName = edgeRepresentation.getTargetClass().getName();
        _edgePropertyValuesJson = edgeRepresentation.getFormattedJsonProperties();
        // The kind is kept as its enum ordinal in one byte and read back through EdgeKind.values()
        // in getEdgeKind, so the order of the EdgeKind constants must match between writing and
        // reading.
        _edgeKind = (byte)edgeRepresentation.getKind().ordinal();
        _edgeWeight = edgeRepresentation.getWeight();
        // The edge primary key is optional, unlike the origin and target keys, which are always
        // encoded.
        if( edgeRepresentation.getPrimaryKey() != null ) {
            _edgePrimaryPair = TaskUtils.encodePrimary(edgeRepresentation.getPrimaryKey(),edgeRepresentation.getPrimaryValue());
        }

        // CHECK FOR UPDATES TO ALL ELEMENTS
        if( originRepresentation.hasUpdate() ) {
            _hasUpdateFlags |= ORIGIN_UPDATE_FLAG;
        }
        if( targetRepresentation.hasUpdate() ) {
            _hasUpdateFlags |= TARGET_UPDATE_FLAG;
        }   
        if( edgeRepresentation.hasUpdate() ) {
            _hasUpdateFlags |= EDGE_UPDATE_FLAG;
        }
        // CHECK FOR NAMING INSTRUCTIONS
        if( originRepresentation.shouldNameVertex() ) {
            _hasUpdateFlags |= ORIGIN_NAME_FLAG;
        }
 
        if( targetRepresentation.shouldNameVertex() ) {
            _hasUpdateFlags |= TARGET_NAME_FLAG;
        }
        // Purge the contents of the representations
        originRepresentation.clear();
        targetRepresentation.clear();
        edgeRepresentation.clear();
    }

    @Override
    public void preProcess(TargetFinder finder, TaskContext context) {
        // Like every accessor below, each method calls fetch() before reading the task's stored
        // fields.
        fetch();
        
        final Class originClass = TaskUtils.getClass(_originClassName);
        final Class targetClass = TaskUtils.getClass(_targetClassName);
        
        final Object [] originKeyValuePair = TaskUtils.decodePrimary(getOriginPrimaryPair());
        final Object [] targetKeyValuePair = TaskUtils.decodePrimary(getTargetPrimaryPair());
        
        _originPrimaryKey = (String)originKeyValuePair[0];
        _targetPrimaryKey = (String)targetKeyValuePair[0];

        final Object [] edgeKeyValuePair = TaskUtils.decodePrimary(getEdgePrimaryPair());
        
        // Get the vertex proxies
        if(originKeyValuePair[1] instanceof String) {
            _originVertex = finder.getVertexProxy(originClass, _originPrimaryKey, (String)originKeyValuePair[1]);
        }
        else if( originKeyValuePair[1] instanceof Integer ) {
            _originVertex = finder.getVertexProxy(originClass, _originPrimaryKey, (int)originKeyValuePair[1]);
        }
        else {
            _originVertex = finder.getVertexProxy(originClass, _originPrimaryKey, (long)originKeyValuePair[1]);
        }
        
        if(targetKeyValuePair[1] instanceof String) {
            _targetVertex = finder.getVertexProxy(targetClass, _targetPrimaryKey, (String)targetKeyValuePair[1]);
        }
        else if( targetKeyValuePair[1] instanceof Integer ) {
            _targetVertex = finder.getVertexProxy(targetClass, _targetPrimaryKey, (int)targetKeyValuePair[1]);
        }
        else {
            _targetVertex = finder.getVertexProxy(targetClass, _targetPrimaryKey, (long)targetKeyValuePair[1]);
        }
        
        // The edge is looked up between the two proxies by edge class name and a predicate derived
        // from the edge's decoded primary pair.
        String predicate = TaskUtils.getPredicateFromPrimaryPair(edgeKeyValuePair);
        _targetEdge = finder.getEdgeProxy(_originVertex, _targetVertex, getEdgeClassName(), predicate);
        
        // All three proxies must be set here, because process dereferences each of them without
        // further null checks.
        if(_originVertex == null) {
            throw new RuntimeException("Source vertex not initialized");
        }
        if(_targetVertex == null) {
            throw new RuntimeException("Target vertex not initialized");
        }
        if(_targetEdge == null) {
            throw new RuntimeException("Target edge not initialized");
        }
    }

    @Override
    public void process(TaskContext context) {
        fetch();
        GraphDatabase manager = context.getGraphDatabase();

        // Both ends still needing creation is the case in which edge pipelining is disabled in the
        // context.
        if( _originVertex.requiresCreation() && _targetVertex.requiresCreation() ) {
            context.disablePipeliningForEdges();
        }
        
        // EVALUATE ORIGIN VERTEX
        BaseVertex originVertex = null;
        // Property entries are split out of the stored joined string; the same array serves the
        // create branch and the update branch.
        String [] jsonProperties = this.getOriginPropertyValues();
        // A new origin is always created in this task, never handed off.
        if( _originVertex.requiresCreation() ) {

            Class vertexClass = TaskUtils.getClass(_originClassName);
            originVertex = (BaseVertex)TaskUtils.getInstance(vertexClass);

            Map<String, Object> createProps = TaskUtils.getCreatePropertyMapFromJsonArray(jsonProperties);
            TaskUtils.setPropertiesOnCreate(originVertex, this.getOriginPrimaryPair(), createProps);

            // The id returned by addVertex is used only for the naming task below.
            long assignedId = manager.addVertex(originVertex);

            Object [] primaryPair = TaskUtils.decodePrimary(this.getOriginPrimaryPair());
            // Adds the new vertex's class, key name and value to the context filter right after
            // the vertex is stored.
            context.addToFilter(vertexClass, (String)primaryPair[0], primaryPair[1]);

            //Finish initializing the proxy
            _originVertex.set(originVertex);

            context.report(TaskContext.ProcessState.ADDED, originVertex);
            
            // The naming task gets the origin primary value as a string and the id just assigned
            // by the database.
            if ((_hasUpdateFlags & ORIGIN_NAME_FLAG) != 0) {
                NameVertexTask nameVertexTask = new NameVertexTask(this.getPrimaryFieldValue(),
                        assignedId);
                manager.submitTask(nameVertexTask);
            }
        }
        else if( (_hasUpdateFlags & ORIGIN_UPDATE_FLAG) != 0 ) {
            // An existing origin is changed only when ORIGIN_UPDATE_FLAG is set; otherwise it is
            // left alone and not reported.
            originVertex = (BaseVertex)_originVertex.get();
            if( originVertex == null ) {
                throw new GraphRuntimeException("Vertex with id [" + _originVertex.getId() + "] cannot be obtained.");
            }
            // The vertex is fetched before its properties are modified.
            originVertex.fetch();
            // The update map and the add-to map are both drawn from the same property entries and
            // applied together.
            Map<String, Object> updateProps = TaskUtils.getUpdatePropertyMapFromJsonArray(jsonProperties);
            Map<String, Object> addToProps = TaskUtils.getAddPropertyMapFromJsonArray(jsonProperties);

            TaskUtils.setPropertiesOnUpdate(originVertex, updateProps, addToProps);
            
            context.report(TaskContext.ProcessState.UPDATED, originVertex);
        }

        // EVALUATE TARGET VERTEX
        BaseVertex targetVertex = null;
        jsonProperties = this.getTargetPropertyValues();
        String [] eJsonProperties = this.getEdgePropertyValues();
        // A target that needs creation is not stored here; its creation is handed to a
        // BackwardsTripleTask along with the edge.
        if( _targetVertex.requiresCreation() ) {
            // The hand-off is skipped only when both the target vertex proxy and the edge proxy
            // are already marked as submitted.
            if( !_targetVertex.isTaskSubmitted() || !_targetEdge.isTaskSubmitted()) {
                Class vertexClass = TaskUtils.getClass(this.getTargetClassName());
                Class edgeClass = TaskUtils.getClass(this.getEdgeClassName());
                RepresentEdgeId edgeId;
                
                Object [] targetKeyValuePair = TaskUtils.decodePrimary(this.getTargetPrimaryPair());
                // With an edge primary pair, the edge id carries key and value as well as kind and
                // weight; without one, only class, kind and weight.
                if( this.getEdgePrimaryPair() != null ) {
                    Object [] edgeKeyValuePair = TaskUtils.decodePrimary(this.getEdgePrimaryPair());
                    edgeId = new RepresentEdgeId(edgeClass, (String)edgeKeyValuePair[0], edgeKeyValuePair[1], this.getEdgeKind(), this.getEdgeWeight());                
                }
                else {
                    edgeId = new RepresentEdgeId(edgeClass, this.getEdgeKind(), this.getEdgeWeight());
                }
                VertexRepresentation targetRep = new VertexRepresentation(new RepresentVertexId(vertexClass, (String)targetKeyValuePair[0],targetKeyValuePair[1]));
                // Regroups the target property entries by their create, update and add-to prefixes
                // so the rebuilt representation carries all three kinds.
                String createProps = TaskUtils.getJsonPropertiesWithPrefix(jsonProperties,"__$IG_SET_CREATE__");
                String updateProps = TaskUtils.getJsonPropertiesWithPrefix(jsonProperties,"__$IG_SET_UPDATE__");
                String addToProps = TaskUtils.getJsonPropertiesWithPrefix(jsonProperties,"__$IG_ADD_TO__");
                ((RepresentClass) targetRep).setJsonProperties(createProps,updateProps,addToProps);
                
                // The target naming request travels with the new representation instead of being
                // acted on here.
                if ((_hasUpdateFlags & TARGET_NAME_FLAG) != 0) {
                    targetRep.nameVertex();
                }
                
                EdgeRepresentation edgeRep = new EdgeRepresentation(edgeId);
                
                // Edge entries are regrouped by the same three prefixes for the edge
                // representation.
                createProps = TaskUtils.getJsonPropertiesWithPrefix(eJsonProperties,"__$IG_SET_CREATE__");
                updateProps = TaskUtils.getJsonPropertiesWithPrefix(eJsonProperties,"__$IG_SET_UPDATE__");
                addToProps = TaskUtils.getJsonPropertiesWithPrefix(eJsonProperties,"__$IG_ADD_TO__");
                ((RepresentClass) edgeRep).setJsonProperties(createProps,updateProps,addToProps);            

                // The origin id comes from the proxy, which for a newly created origin was
                // completed with set() above.
                BackwardsTripleTask backwards = new BackwardsTripleTask(targetRep, edgeRep, _originVertex.getId(), true);
                manager.submitTask(backwards);

                // Marking the edge proxy submitted makes the edge creation branch below do nothing
                // for this triple.
                _targetVertex.setTaskSubmitted();
                _targetEdge.setTaskSubmitted();
            }
        }
        else if( (_hasUpdateFlags & TARGET_UPDATE_FLAG) != 0 ) {
            targetVertex = (BaseVertex)_targetVertex.get();
            if( targetVertex == null ) {
                throw new GraphRuntimeException("Vertex with id [" + _targetVertex.getId() + "] cannot be obtained.");
            }
            targetVertex.fetch();
            Map<String, Object> updateProps = TaskUtils.getUpdatePropertyMapFromJsonArray(jsonProperties);
            Map<String, Object> addToProps = TaskUtils.getAddPropertyMapFromJsonArray(jsonProperties);

            TaskUtils.setPropertiesOnUpdate(targetVertex, updateProps, addToProps);    
            
            context.report(TaskContext.ProcessState.UPDATED, targetVertex);
        }        
        
        BaseEdge targetEdge = null;
        if( _targetEdge.requiresCreation() ) {
            // An edge is added here only when no backwards task has taken it over.
            if( !_targetEdge.isTaskSubmitted() ) {
                Class edgeClass = TaskUtils.getClass(this.getEdgeClassName());

                targetEdge = (BaseEdge)TaskUtils.getInstance(edgeClass);

                Map<String, Object> createProps = TaskUtils.getCreatePropertyMapFromJsonArray(eJsonProperties);
                // The edge primary pair may be null here when the edge has no primary key.
                TaskUtils.setPropertiesOnCreate(targetEdge, this.getEdgePrimaryPair(), createProps);

                // The edge links the two proxies' ids with the kind and weight decoded from the
                // stored byte and short.
                manager.addEdge(targetEdge, _originVertex.getId(), _targetVertex.getId(), this.getEdgeKind(), this.getEdgeWeight());
                _targetEdge.set(targetEdge);
                
                context.report(TaskContext.ProcessState.ADDED, targetEdge);
            }
        }
        else if( (_hasUpdateFlags & EDGE_UPDATE_FLAG) != 0 ) {
            // An existing edge is changed only when EDGE_UPDATE_FLAG is set, in the same fetch,
            // update and report order as the vertices.
            targetEdge = (BaseEdge)_targetEdge.get();
            if( targetEdge == null ) {
                throw new GraphRuntimeException("Edge with id [" + _targetEdge.getId() + "] cannot be obtained.");
            }
            targetEdge.fetch();
            Map<String, Object> updateProps = TaskUtils.getUpdatePropertyMapFromJsonArray(eJsonProperties);
            Map<String, Object> addToProps = TaskUtils.getAddPropertyMapFromJsonArray(eJsonProperties);

            TaskUtils.setPropertiesOnUpdate(targetEdge, updateProps, addToProps);    
            
            context.report(TaskContext.ProcessState.UPDATED, targetEdge);
        }
    }
    
    @Override
    public void onTaskFailure(Throwable anException) {
        // Logs the primary value and the full triple description at debug level.
        logger.debug("[Triple Upsert Task]: [Primary ID]: "+getPrimaryFieldValue() + toString());
    }    

    protected String getOriginClassName() {
        fetch();
        return _originClassName;
    }

    protected String getOriginPrimaryPair() {
        fetch();
        return _originPrimaryPair;
    }

    protected String [] getOriginPropertyValues() {
        fetch();
        // The stored string joins property entries with "__IG_SEPARATOR__"; an empty string splits
        // into a single empty element, not an empty array.
        return _originPropertyValuesJson.split("__IG_SEPARATOR__");
    }

    protected String getEdgeClassName() {
        fetch();
        return _edgeClassName;
    }

    protected String getEdgePrimaryPair() {
        fetch();
        return _edgePrimaryPair;
    }

    protected EdgeKind getEdgeKind() {
        fetch();
        // Looks the kind up by its stored ordinal; an ordinal outside the EdgeKind range throws
        // ArrayIndexOutOfBoundsException.
        return EdgeKind.values()[_edgeKind];
    }

    protected short getEdgeWeight() {
        fetch();
        return Short.valueOf(_edgeWeight);
    }

    protected String[] getEdgePropertyValues() {
        fetch();
        return _edgePropertyValuesJson.split("__IG_SEPARATOR__");
    }

    protected String getTargetClassName() {
        fetch();
        return _targetClassName;
    }

    protected String getTargetPrimaryPair() {
        fetch();
        return _targetPrimaryPair;
    }

    protected String [] getTargetPropertyValues() {
        fetch();
        return _targetPropertyValuesJson.split("__IG_SEPARATOR__");
    }

    @Override
    public String toString() {
        fetch();
        StringBuffer buffer = new StringBuffer();
        // Reads the fields directly after fetch() instead of going through the accessors.
        Object [] originKeyValuePair = TaskUtils.decodePrimary(_originPrimaryPair);
        Object [] edgeKeyValuePair = TaskUtils.decodePrimary(_edgePrimaryPair);
        Object [] targetKeyValuePair = TaskUtils.decodePrimary(_targetPrimaryPair);
        
        buffer.append("\n\tSource : "+_originClassName+" [Primary]:"+originKeyValuePair[0]+": "+originKeyValuePair[1] +" "+_originPropertyValuesJson);
        buffer.append("\n\tEdge : "+_edgeClassName);
        // The edge part gets a primary key label only when its decoded pair is not null.
        if( edgeKeyValuePair != null) {
            buffer.append(" [Primary]:"+edgeKeyValuePair[0]+": "+edgeKeyValuePair[1]);
        }
        buffer.append(" "+this._edgePropertyValuesJson+
                EdgeKind.values()[_edgeKind] + " " + (String.valueOf(_edgeWeight))+ " ");
        buffer.append("\n\tTarget : "+_targetClassName+" [Primary]:"+targetKeyValuePair[0]+": "+targetKeyValuePair[1] +" "+_targetPropertyValuesJson);
            
        return buffer.toString();
    }

    /**
     * Tests the given mask against the flags, so hasUpdate(ORIGIN_UPDATE_FLAG | EDGE_UPDATE_FLAG)
     * is true if either bit is set.
     */
    protected boolean hasUpdate(byte flag) {
        fetch();
        return (_hasUpdateFlags & flag) != 0;
    }

}
