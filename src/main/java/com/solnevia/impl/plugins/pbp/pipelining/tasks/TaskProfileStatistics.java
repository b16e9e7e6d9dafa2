package com.solnevia.impl.plugins.pbp.pipelining.tasks;

import com.google.common.collect.Maps;
import com.solnevia.Edge;
import com.solnevia.Vertex;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link TaskProfileStatistics} keeps track of the vertices and edges added, updated and named
 * while tasks are processed. Statistics can also be organized by vertex and/or edge type id.
 */
public class TaskProfileStatistics {
    private static final Logger logger = LoggerFactory.getLogger(TaskProfileStatistics.class);
    
    private boolean _profileByType = false;
    /**
     * This stays null unless profileByType is true. Every method that reads it checks
     * _profileByType first, and that flag is set together with it.
     */
    private Map<Long,TaskProfileStatistics> _typeStatistics = null;
    
    private long addVertexCount = 0;
    private long updateVertexCount = 0;
    private int namedVertexCount = 0;
    private long addEdgeCount = 0;
    private long updateEdgeCount = 0;
    
    public static final String BY_TYPE_ID = "StatsByType";
    public static final String ADD_VERTEX_COUNT = "AddVertexCount";
    public static final String UPDATE_VERTEX_COUNT = "UpdateVertexCount";
    public static final String NAMED_VERTEX_COUNT = "NamedVertexCount";
    public static final String ADD_EDGE_COUNT = "AddEdgeCount";
    public static final String UPDATE_EDGE_COUNT = "UpdateEdgeCount";
    
    /**
     * This is used only for per-type children. Their _profileByType is false, so they count in
     * plain fields and their toJson emits flat counters.
     */
    private TaskProfileStatistics() { }
    
    /**
     * Constructs an {@link TaskProfileStatistics} instance for a process. 
     * @param profileByType indicates if the statistics will also be collected by vertex
     * or edge type
     */
    public TaskProfileStatistics(boolean profileByType) {
        _profileByType = profileByType;
        if(profileByType) {
            _typeStatistics = new HashMap<Long,TaskProfileStatistics>();
        }
    }
    
    /**
     * Called internally when a vertex is added.
     * @param newVertex the new vertex
     */
    public void addedVertex(Vertex newVertex) {
        if(_profileByType) {
            // In per-type mode the top-level counters stay zero. Counts go into a child keyed by
            // type id, and the first event for a type creates the child with a count of 1.
            final long key = newVertex.getTypeId();
            if(_typeStatistics.containsKey(key)) {
                _typeStatistics.get(key).addVertexCount++;
            }
            else {
                TaskProfileStatistics localStats = new TaskProfileStatistics();
                localStats.addVertexCount++;
                _typeStatistics.put(key,localStats);
            }
        }
        else {
            addVertexCount++;
        }
    }
    
    /**
     * Called internally when a vertex is updated.
     * @param updatedVertex the updated vertex
     */
    public void updatedVertex(Vertex updatedVertex) {
        if(_profileByType) {
            final long key = updatedVertex.getTypeId();
            if(_typeStatistics.containsKey(key)) {
                _typeStatistics.get(key).updateVertexCount++;
            }
            else {
                TaskProfileStatistics localStats = new TaskProfileStatistics();
                localStats.updateVertexCount++;
                _typeStatistics.put(key,localStats);
            }
        }
        else {
            updateVertexCount++;
        }        
    }
    
    /**
     * Called internally when a vertex is named.
     * @param namedVertex the named vertex
     */
    public void namedVertex(Vertex namedVertex) {
        if(_profileByType) {
            final long key = namedVertex.getTypeId();
            if(_typeStatistics.containsKey(key)) {
                _typeStatistics.get(key).namedVertexCount++;
            }
            else {
                TaskProfileStatistics localStats = new TaskProfileStatistics();
                localStats.namedVertexCount++;
                _typeStatistics.put(key,localStats);
            }
        }
        else {
            namedVertexCount++;
        }
    }
    
    /**
     * Called internally when an edge is added.
     * @param newEdge the new edge
     */
    public void addedEdge(Edge newEdge) {
        if(_profileByType) {
            final long key = newEdge.getTypeId();
            if(_typeStatistics.containsKey(key)) {
                _typeStatistics.get(key).addEdgeCount++;
            }
            else {
                TaskProfileStatistics localStats = new TaskProfileStatistics();
                localStats.addEdgeCount++;
                _typeStatistics.put(key,localStats);
            }
        }
        else {
            addEdgeCount++;
        }
    }
    
    /**
     * Called internally when an edge is updated.
     * @param updatedEdge the updated edge
     */
    public void updatedEdge(Edge updatedEdge) {
        if(_profileByType) {
            final long key = updatedEdge.getTypeId();
            if(_typeStatistics.containsKey(key)) {
                _typeStatistics.get(key).updateEdgeCount++;
            }
            else {
                TaskProfileStatistics localStats = new TaskProfileStatistics();
                localStats.updateEdgeCount++;
                _typeStatistics.put(key,localStats);
            }
        }
        else {
            updateEdgeCount++;
        }
    }
    
    /**
     * Clears the counters associated with the current profile statistics. 
     */
    public void clear() {
        // Per-type children are discarded, and the next event for a type creates a fresh one.
        if( _typeStatistics != null && !_typeStatistics.isEmpty()) {
            _typeStatistics.clear();
        }
        addVertexCount = 0;
        updateVertexCount = 0;
        namedVertexCount = 0;
        addEdgeCount = 0;
        updateEdgeCount = 0;
    }
    
    /**
     * Returns a Json-encoded string representing the current results of the statistics
     * tracking from the start of tracking, or from the last time this method was called.
     * @return the Json-encoded statistics
     */
    public String toJson() {
        final HashMap<String,Object> jsonPropertyMap = Maps.newHashMap();
        
        // The by-type output holds BY_TYPE_ID set to true plus one entry per type id, whose value
        // is the child's toJson string rather than a nested map.
        if( _profileByType ) {
            jsonPropertyMap.put(BY_TYPE_ID, true);
            
            final Set<Long> keySet = _typeStatistics.keySet();
            for(Long key : keySet) {
                jsonPropertyMap.put(String.valueOf(key), _typeStatistics.get(key).toJson());
            }
        }
        else {
            // Zero counters are omitted, so a run with no activity produces an empty map.
            if( addVertexCount > 0 ) {
                jsonPropertyMap.put(ADD_VERTEX_COUNT, addVertexCount);
            }
            
            if( updateVertexCount > 0 ) {
                jsonPropertyMap.put(UPDATE_VERTEX_COUNT, updateVertexCount);
            }
            
            if( namedVertexCount > 0 ) {
                jsonPropertyMap.put(NAMED_VERTEX_COUNT, namedVertexCount);
            }
            
            if( addEdgeCount > 0 ) {
                jsonPropertyMap.put(ADD_EDGE_COUNT, addEdgeCount);
            }
            
            if( updateEdgeCount > 0 ) {
                jsonPropertyMap.put(UPDATE_EDGE_COUNT, updateEdgeCount);
            }
        }

        // Clear statistics for the next run
        clear();
        
        return TaskUtils.getJsonStringForPropertyMap(jsonPropertyMap);
    }    
}
