/*
 * Collects lookups of vertices by class and primary-key value, and of edges between such vertices
 * or vertices known by id, then resolves them in batches against the database. Callers first
 * request proxies through the getVertexProxy and getEdgeProxy overloads; each vertex class and key
 * pair gets a TargetClass that caches one proxy per key value. findAllVertexTargets then sends one
 * bound query per proxy that needs a lookup in a single MultipleQuery, and onQueryResult writes
 * the found ids back by result number. findAllEdgeTargets must run afterwards, since it works from
 * the proxies that the vertex pass filled in.
 */
package com.solnevia.impl.plugins.pbp;

import com.google.common.collect.Maps;
import com.google.common.hash.BloomFilter;
import com.solnevia.BaseEdge;
import com.solnevia.BaseVertex;
import com.solnevia.GraphDatabase;
import com.solnevia.InvalidOperationException;
import com.solnevia.impl.SolneVia;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pbp.pipelining.tasks.TaskUtils;
import com.solnevia.tasking.EdgeProxy;
import com.solnevia.tasking.RepresentVertexId;
import com.solnevia.tasking.TargetFinder;
import com.solnevia.tasking.VertexProxy;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.Connection;
import com.objy.db.app.Session;
import com.objy.db.internal.MultipleQuery;
import com.objy.db.internal.Query;
import com.objy.db.internal.QueryResultHandler;
import com.objy.db.ooSessionDataNotFound;
import com.objy.pm.IGBinding;
import com.objy.pm.ooId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TargetFinderImpl extends QueryResultHandler implements TargetFinder {

    private static final Logger _logger = LoggerFactory.getLogger(TargetFinder.class);

    //class:primary key
    protected HashMap<String,TargetClass> _targetClasses;
    /**
     * Filled in the same order as the queries added to _multipleQuery, so a result number is also
     * an index into this list.
     */
    protected List<VertexProxyImpl>       _targetVertices;
    protected MultipleQuery               _multipleQuery;

    /**
     * Proxies for vertices already known by id, shared by every edge lookup that names the same
     * id.
     */
    private HashMap<Long,VertexProxyImpl> _idVertexMap;
    /**
     * Class names already passed to Connection.registerClass by this finder; clear() keeps them,
     * so each name is registered at most once per finder.
     */
    private HashSet<String>               _registeredClasses;

    private static final String CLASS_KEY_SEPARATOR = ":";

    private IGBinding         _binding;

    /**
     * Holds the query and the per-value proxy cache for one vertex class and key pair.
     */
    public class  TargetClass {
        public static final String PRIMARY_STRING_KEY_VARIABLE_NAME = "A";
        public static final String PRIMARY_INT_KEY_VARIABLE_NAME    = "B";

        private Query                                          _query;
        private HashMap<Object,VertexProxyImpl> _targetVertexMap;

        public TargetClass(Class<?> vertexClass, String targetKey, String name, String type) {
            _targetVertexMap = new HashMap<Object,VertexProxyImpl>();

            // For key "name", variable "A" and type "string" this gives "name == $A:string", a
            // query whose variable is rebound to each looked-up value.
            String text = String.format("%s == $%s:%s", targetKey, name, type);
            _query = new Query(vertexClass.getName(), text);
        }

        /**
         * Returns the same proxy for repeated requests of one value, so every edge built on that
         * value shares one lookup.
         */
        public VertexProxyImpl getTargetVertex(Class<? extends BaseVertex> vertexClass,
                                               String targetKey, Object targetValue) {
            VertexProxyImpl targetVertex = _targetVertexMap.get(targetValue);

            if (targetVertex == null) {
                // The Bloom filter answer is fixed when the proxy is first created; values added
                // to the filter later do not change an existing proxy.
                targetVertex = new VertexProxyImpl(vertexMayExist(vertexClass, targetKey, targetValue));
                _targetVertexMap.put(targetValue, targetVertex);
            }

            return targetVertex;
        }

        private boolean vertexMayExist(Class<? extends BaseVertex> vertex,
                                       String key, Object value) {
            // With no filter set, every value is treated as possibly present.
            if (_filter == null) {
                return true;
            }
            else {
                RepresentVertexId vertexId = new RepresentVertexId(vertex, key, value);
                // The filter can give false positives but no false negatives for values that were
                // put into it, so false means the vertex was never added through addToFilter.
                return _filter.mightContain(vertexId);
            }
        }

        /**
         * Only proxies reporting shouldLookup are queried, and the target is appended right after
         * its query so that the two lists stay aligned by index.
         */
        public void addToMultipleQuery(MultipleQuery query, List<VertexProxyImpl> targets) {
            for (Object key : _targetVertexMap.keySet()) {
                VertexProxyImpl target = _targetVertexMap.get(key);

                if (target.shouldLookup()) {
                    // The map key's runtime type picks which query variable is bound: String binds
                    // A and Long binds B.
                    if (key instanceof String) {
                        _query.setStringVarValue(PRIMARY_STRING_KEY_VARIABLE_NAME, (String) key);
                    }
                    else if (key instanceof Long) {
                        _query.setIntVarValue(PRIMARY_INT_KEY_VARIABLE_NAME, (Long) key);
                    }
                    else {
                        throw new ObjyRuntimeException(
                            "The value [" + key + "] that was loaded for the key is not of an approved type (String or Long).");
                    }
                    query.addQuery(_query);
                    targets.add(target);
                }
            }
        }

        /**
         * Unlike addToMultipleQuery, this runs each query on its own and appends every proxy
         * without checking shouldLookup.
         */
        public void executeQuery(List<VertexProxyImpl> targets, QueryResultHandler queryHandler){
            for (Object key : _targetVertexMap.keySet()) {
                VertexProxyImpl target = _targetVertexMap.get(key);

                if (key instanceof String) {
                    _query.setStringVarValue(PRIMARY_STRING_KEY_VARIABLE_NAME, (String) key);
                }
                else if (key instanceof Long) {
                    _query.setIntVarValue(PRIMARY_INT_KEY_VARIABLE_NAME, (Long) key);
                }
                else {
                    throw new ObjyRuntimeException(
                        "The value [" + key + "] that was loaded for the key is not of an approved type (String or Long).");
                }
                _query.execute(queryHandler);
                targets.add(target);
            }
        }

        /**
         * Clears every cached proxy before dropping the map, so proxies that callers still hold
         * are reset too.
         */
        public void clear() {
            for (VertexProxyImpl target : _targetVertexMap.values()) {
                target.clear();
            }
            _targetVertexMap.clear();
        }
    }


    public TargetFinderImpl() {
        _targetClasses      = new HashMap<>();
        _targetVertices     = new ArrayList<>();
        _multipleQuery      = new MultipleQuery();
        _idVertexMap        = new HashMap<>();
        _registeredClasses  = new HashSet<>();

        // Pre-seeded so that the default edge overloads, which always use BaseEdge, never trigger
        // a registration.
        _registeredClasses.add(BaseEdge.class.getName());
    }

    private IGBinding getBinding() {

        if ( _binding == null ) {
            // Throws outside a session, or in a session without graph session data.
            _binding = getBinding(Session.getCurrent());
        }
        return _binding;
    }

    public void setFilter(BloomFilter<RepresentVertexId> filter) {
        _filter = filter;
    }

    private void verifyParameters(Class<?> vertexClass, String targetKey) {
        if (vertexClass == null) {
            throw new IllegalArgumentException("A 'null' value for the class is not allowed.");
        }
        if (targetKey == null) {
            throw new IllegalArgumentException("A 'null' value for the primary key is not allowed.");
        }
    }

    @Override
    public VertexProxy getVertexProxy(Class<? extends BaseVertex> vertexClass, String targetKey, String targetValue) {
        verifyParameters(vertexClass, targetKey);

        if (targetValue == null) {
            throw new IllegalArgumentException("A 'null' for primary key value is not allowed.");
        }

        // Key is the class name, a colon and the key name, so the string and long overloads share
        // one TargetClass for the same pair; the first call decides its query variable and type.
        TargetClass targetClass = _targetClasses.get(vertexClass.getName() + CLASS_KEY_SEPARATOR + targetKey);

        if (targetClass == null) {
            targetClass = new TargetClass(vertexClass, targetKey,
                                          TargetClass.PRIMARY_STRING_KEY_VARIABLE_NAME, "string");
            _targetClasses.put(vertexClass.getName() + CLASS_KEY_SEPARATOR + targetKey, targetClass);
            // Registration happens only when a new TargetClass is created, not on every lookup.
            registerClassIfNecessary(vertexClass.getName());
        }

        return targetClass.getTargetVertex(vertexClass, targetKey, targetValue);
    }

    @Override
    public VertexProxy getVertexProxy(Class<? extends BaseVertex> vertexClass, String targetKey, long targetValue) {
        verifyParameters(vertexClass, targetKey);

        TargetClass targetClass = _targetClasses.get(vertexClass.getName() + CLASS_KEY_SEPARATOR + targetKey);

        if (targetClass == null) {
            targetClass = new TargetClass(vertexClass, targetKey,
                                          TargetClass.PRIMARY_INT_KEY_VARIABLE_NAME, "int");
            _targetClasses.put(vertexClass.getName() + CLASS_KEY_SEPARATOR + targetKey, targetClass);
            registerClassIfNecessary(vertexClass.getName());
        }

        return targetClass.getTargetVertex(vertexClass, targetKey, targetValue);
    }

    @Override
    public EdgeProxy getEdgeProxy(VertexProxy const_origin, VertexProxy const_target) {
        if (const_origin == null || const_target == null) {
            throw new IllegalArgumentException("The target vertices must not be 'null'.");
        }

        VertexProxyImpl origin = (VertexProxyImpl) const_origin;
        // Edges from this overload always use the BaseEdge class with a null edge key.
        return origin.getTargetEdge(const_target, BaseEdge.class.getName(), null);
    }

    @Override
    public EdgeProxy getEdgeProxy(VertexProxy const_origin,
                                  VertexProxy const_target,
                                  String edgeClass, String edgeKey) {
        if (const_origin == null || const_target == null) {
            throw new IllegalArgumentException("The target vertices must not be 'null'.");
        }

        if (edgeClass == null) {
            throw new IllegalArgumentException("A 'null' value for edge class name is not allowed.");
        }

        VertexProxyImpl origin = (VertexProxyImpl) const_origin;

        registerClassIfNecessary(edgeClass);
        return origin.getTargetEdge(const_target, edgeClass, edgeKey);
    }

    @Override
    public EdgeProxy getEdgeProxy(long existingId, VertexProxy const_target) {
        return getEdgeProxy(existingId, const_target, BaseEdge.class.getName(), null);
    }

    @Override
    public EdgeProxy getEdgeProxy(long existingId, VertexProxy const_target,
                                  String edgeClass, String edgeKey) {
        // Ids of zero or less are rejected here; this check also covers the originId of the two-id
        // overload.
        if (existingId <= 0) {
            throw new IllegalArgumentException("The origin vertex must have an id greater than 0.");
        }
        if (const_target == null) {
            throw new IllegalArgumentException("The target vertices must not be null.");
        }
        if (edgeClass == null) {
            throw new IllegalArgumentException("A 'null' value for edge class name is not allowed.");
        }

        VertexProxyImpl origin = _idVertexMap.get(existingId);

        if (origin == null) {
            // An id-based proxy is created with true and gets its id set at once, so it needs no
            // query.
            origin = new VertexProxyImpl(true);
            origin.setId(existingId);
            _idVertexMap.put(existingId, origin);
        }

        registerClassIfNecessary(edgeClass);
        return origin.getTargetEdge(const_target, edgeClass, edgeKey);
    }

    @Override
    public EdgeProxy getEdgeProxy(long originId, long targetId) {
        return getEdgeProxy(originId, targetId, BaseEdge.class.getName(), null);
    }

    @Override
    public EdgeProxy getEdgeProxy(long originId, long targetId,
                                  String edgeClass, String edgeKey) {
        // Target ids are checked here; origin ids are checked in the overload called below.
        if (targetId <= 0) {
            throw new IllegalArgumentException("The target vertex must have an id greater than 0.");
        }

        VertexProxyImpl target = _idVertexMap.get(targetId);

        if (target == null) {
            target = new VertexProxyImpl(true);
            target.setId(targetId);
            _idVertexMap.put(targetId, target);
        }

        return getEdgeProxy(originId, target, edgeClass, edgeKey);
    }

    /**
     * Rebuilds the batch from the current proxies on each call, so proxies resolved in an earlier
     * pass are skipped only if their shouldLookup says so.
     */
    public void findAllVertexTargets() {
        _multipleQuery.clear();
        _targetVertices.clear();

        long startTime = System.currentTimeMillis();
        for (TargetClass targetClass : _targetClasses.values()) {
            targetClass.addToMultipleQuery(_multipleQuery, _targetVertices);
        }
        _multipleQuery.execute(this, true, 65535);
        long currentTime = System.currentTimeMillis() - startTime;

        if (!_targetVertices.isEmpty()) {
            // Running mean of the per-query time in integer arithmetic: with an average of 10,
            // _queryNo 1 and 60 ms over 3 targets, (10*1 + 20)/2 gives 15; _queryNo is raised only
            // in findAllEdgeTargets.
            _aveQueryTime = ((_aveQueryTime * _queryNo) + (currentTime / _targetVertices.size())) / (_queryNo + 1);
            _logger.debug(String.format("%s: %d", "Average Query Time (in ms per query)", _aveQueryTime));
        }
    }

    /**
     * Must follow findAllVertexTargets, because it walks the target list that pass filled, plus
     * every id-based proxy.
     */
    public void findAllEdgeTargets(GraphDatabase graphDatabase, Session session) {
        int sum = 0;
        long startTime = System.nanoTime();

        for (VertexProxyImpl target : _targetVertices) {
            sum += target.findAllEdgeTargets(graphDatabase, session);
        }

        for (VertexProxyImpl target : _idVertexMap.values()) {
            sum += target.findAllEdgeTargets(graphDatabase, session);
        }

        long currentTime = System.nanoTime() - startTime;

        // Skipped when no proxy reports any connection, which also avoids dividing by zero.
        if (sum > 0) {
            _aveConnectTime = ((_aveConnectTime * _queryNo) + (currentTime / sum)) / (_queryNo + 1);
            _logger.debug(String.format("%s: %d", "Average Connect Time (in ms per query)", _aveConnectTime));
        }

        // Advances the sample count used by both running averages once per full vertex-and-edge
        // cycle.
        _queryNo++;
    }

    @Override
    public boolean onQueryResult(long number, String queryLabel, ooId id) {
        // The result number is taken as the position in _targetVertices, which relies on the list
        // order built by addToMultipleQuery.
        VertexProxyImpl target = _targetVertices.get((int) number);
        // Converts the object id to a long and maps it through the session's native binding to the
        // id stored in the proxy.
        target.setId(getBinding().getConnectorId(ObjectivityUtilities.getLongFromOid(id)));

        // A zero id means the mapping gave no usable id for this result, so the batch fails with
        // the query label.
        if (target.getId() == 0) {
            throw new ObjyRuntimeException("Target did not get populated: " + queryLabel);
        }

        return true;
    }

    public int getNumberOfVertexTargets() {
        return _targetVertices.size();
    }

    /**
     * Does nothing without a filter, so values are only recorded once setFilter has been called.
     */
    public void addToFilter(Class<? extends BaseVertex> vertex, String key, Object value) {
        if (_filter != null) {
            _filter.put(new RepresentVertexId(vertex, key, value));
        }
    }

    /**
     * Drops all proxies and queries but keeps the filter, binding, registered classes and
     * statistics.
     */
    public void clear() {
        _multipleQuery.clear();
        _targetVertices.clear();
        _idVertexMap.clear();

        for (TargetClass targetClass : _targetClasses.values()) {
            targetClass.clear();
        }
        _targetClasses.clear();
    }

    protected void registerClassIfNecessary(String edgeClass) {
        if (!_registeredClasses.contains(edgeClass)) {
            Connection.current().registerClass(edgeClass);
            _registeredClasses.add(edgeClass);
        }
    }
    /**
     * A null session raises the not-in-transaction error; a session lacking graph session data
     * raises IllegalStateException.
     */
    private static IGBinding getBinding(Session sess) {
        IGBinding igBinding = null;
        if (sess != null) {

            try {
                igBinding = SolneVia.getSessionData(sess).getPlacementWorker().getNativeBinding();
            }
            catch (ooSessionDataNotFound e) {
                throw new IllegalStateException("The current session has no graph session data.", e);
            }

        }
        else {
            throw InvalidOperationException.NOT_IN_TRANSACTION();
        }
        return igBinding;
    }


    private long         _aveQueryTime    = 0; //ms
    private long         _aveConnectTime  = 0;
    private int          _queryNo         = 0;
    private BloomFilter<RepresentVertexId> _filter;


    private static final String AVE_QUERY_TIME   = "AveQueryTime";
    private static final String AVE_CONNECT_TIME = "AveConnectTime";

    /**
     * Reading the statistics also resets them, so each call reports only the cycles since the
     * previous one.
     */
    public String statsToJson() {
        HashMap<String,Object> props = Maps.newHashMap();
        props.put(AVE_QUERY_TIME, _aveQueryTime);
        props.put(AVE_CONNECT_TIME, _aveConnectTime);
        clearStatistics();

        return TaskUtils.getJsonStringForPropertyMap(props);
    }

    public void clearStatistics() {
        _aveQueryTime    = 0;
        _aveConnectTime  = 0;
        _queryNo         = 0;
    }
}
