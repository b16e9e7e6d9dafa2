// Stand-in for the host object-database API: a navigation from one vertex, run by the host.
package com.objy.ra.navigation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.ooObj;
import com.objy.query.ObjectQualifier;
import com.objy.ra.GraphView;
import com.objy.ra.Path;
import com.objy.ra.PathObjects;
import com.objy.ra.PathQualifier;
import com.objy.ra.navigation.policies.EdgeTraversalPolicy;
import com.objy.ra.navigation.policies.FanoutLimitPolicy;
import com.objy.ra.navigation.policies.MaximumBreadthPolicy;
import com.objy.ra.navigation.policies.MaximumPathDepthPolicy;
import com.objy.ra.navigation.policies.MaximumResultCountPolicy;
import com.objy.ra.navigation.policies.NavigationPolicy;
import com.objy.ra.navigation.policies.NoRevisitPolicy;
import com.objy.ra.navigation.policies.PathDepthBeyondShortestPolicy;

/**
 * A synchronous traversal from one vertex, run in the calling thread inside its transaction.
 * <p>
 * A step is an edge and the vertex at its other end, read from the graph model's edge store through the
 * vertex handles (the kinds followed come from the EdgeTraversalPolicy mask: 1 one-way, 2 incoming,
 * 4 outgoing, 8 bidirectional; default bidirectional and outgoing). From a path's final vertex a step is
 * taken when
 * <ul>
 * <li>its vertex is not already on the path (and, under NoRevisitPolicy, was never reached before);</li>
 * <li>the view shows both its edge and its vertex;</li>
 * <li>the per-step object qualifiers, if any, accept them: slot k of the vertex and edge arrays applies to
 * the k-th step after the origin (k from 0);</li>
 * <li>the FanoutLimitPolicy (steps out of one vertex) and MaximumBreadthPolicy (steps at one depth over the
 * whole navigation) caps are not reached.</li>
 * </ul>
 * A path made by a step is reported when the result qualifier accepts it, and extended when it has fewer
 * edges than the depth limit and the path qualifier accepts it (the path of the origin alone is tested too).
 * The depth limit is the MaximumPathDepthPolicy (default 10), lowered under PathDepthBeyondShortestPolicy
 * to the shortest result's length plus its value. The navigation stops after MaximumResultCountPolicy
 * results or on stop().
 * <p>
 * SIMPLE_BREADTH_FIRST works level by level (all one-edge paths, then all two-edge paths, ...);
 * SIMPLE_DEPTH_FIRST reports a path and then extends it before the next sibling. At each vertex the steps
 * come in the edge store's order.
 * <p>
 * The result handler gets each result as it is found and handleNavigatorFinished at the end. In reverse mode
 * the results are collected and handed over in one handleResultPaths call at the end, without
 * handleNavigatorFinished. An exception from a qualifier or a handler ends the navigation and propagates.
 */
public class RABasedNavigator implements Navigator
{
    private static final byte DEFAULT_EDGE_KINDS = EdgeTraversalPolicy.BIDIRECTIONAL | EdgeTraversalPolicy.OUTGOING;
    private static final long DEFAULT_MAXIMUM_DEPTH = 10;

    private final ooObj origin;
    private final GraphView view;
    private final PathQualifier resultQualifier;
    private final PathQualifier pathQualifier;
    private final NavigationResultHandler handler;
    private final boolean depthFirst;
    private final ObjectQualifier[] vertexQualifiers;
    private final ObjectQualifier[] edgeQualifiers;

    private byte edgeKinds = DEFAULT_EDGE_KINDS;
    private long maximumDepth = DEFAULT_MAXIMUM_DEPTH;
    private long maximumResults = Long.MAX_VALUE;
    private long maximumBreadth = Long.MAX_VALUE;
    private long fanoutLimit = Long.MAX_VALUE;
    private long depthBeyondShortest = -1;
    private boolean noRevisit = false;

    private volatile boolean stopped = false;
    private volatile boolean closed = false;
    private boolean started = false;
    private long resultCount = 0;
    private long shortestResult = Long.MAX_VALUE;
    private final Map<Integer, Long> breadth = new HashMap<Integer, Long>();
    private final Set<Long> reached = new HashSet<Long>();
    private final List<PathObjects> collected = new ArrayList<PathObjects>();

    public RABasedNavigator(ooObj origin, GraphView view, PathQualifier resultQualifier,
                            NavigationResultHandler handler, List<NavigationPolicy> policies,
                            PathQualifier pathQualifier, Guide guide, ObjectQualifier[] vertexQualifiers,
                            ObjectQualifier[] edgeQualifiers)
    {
        if (origin == null)
            throw new ObjyRuntimeException("The navigation needs an origin vertex.");
        if (handler == null)
            throw new ObjyRuntimeException("The navigation needs a result handler.");
        this.origin = origin;
        this.view = view;
        this.resultQualifier = resultQualifier;
        this.pathQualifier = pathQualifier;
        this.handler = handler;
        this.depthFirst = (guide == Guide.SIMPLE_DEPTH_FIRST);
        this.vertexQualifiers = vertexQualifiers;
        this.edgeQualifiers = edgeQualifiers;
        if (policies != null)
        {
            for (NavigationPolicy policy : policies)
                apply(policy);
        }
    }

    private void apply(NavigationPolicy policy)
    {
        if (policy instanceof EdgeTraversalPolicy)
            edgeKinds = ((EdgeTraversalPolicy) policy).getEdgeKinds();
        else if (policy instanceof MaximumPathDepthPolicy)
            maximumDepth = atLeastZero(((MaximumPathDepthPolicy) policy).getMaximumDepth());
        else if (policy instanceof MaximumResultCountPolicy)
            maximumResults = atLeastZero(((MaximumResultCountPolicy) policy).getMaximumResultCount());
        else if (policy instanceof MaximumBreadthPolicy)
            maximumBreadth = atLeastZero(((MaximumBreadthPolicy) policy).getMaximumBreadth());
        else if (policy instanceof FanoutLimitPolicy)
            fanoutLimit = atLeastZero(((FanoutLimitPolicy) policy).getFanoutLimit());
        else if (policy instanceof PathDepthBeyondShortestPolicy)
            depthBeyondShortest = atLeastZero(((PathDepthBeyondShortestPolicy) policy).getDepthBeyondShortest());
        else if (policy instanceof NoRevisitPolicy)
            noRevisit = true;
        // The rest (graph model, one-way pathfinding, memory, distributed) change nothing here.
    }

    private static long atLeastZero(long value)
    {
        return value < 0 ? 0 : value;
    }

    /** Runs the whole navigation before returning. A navigator runs once. */
    public void start()
    {
        if (closed)
            throw new ObjyRuntimeException("The navigator is closed.");
        if (started)
            throw new ObjyRuntimeException("The navigator has already been started.");
        started = true;
        if (view != null && view.isClosed())
            throw new ObjyRuntimeException("The graph view is closed.");

        Step root = new Step(null, null, origin, idOf(origin), null);
        if (noRevisit)
            reached.add(root.vertexId);
        if (maximumResults > 0)
        {
            if (depthFirst)
                extendDepthFirst(root);
            else
                extendBreadthFirst(root);
        }

        if (handler.isReverseMode())
            handler.handleResultPaths(collected.toArray(new PathObjects[collected.size()]), this);
        else
            handler.handleNavigatorFinished(this);
    }

    /** Ends the navigation: no step is taken and no result reported after the one in progress. */
    public void stop()
    {
        stopped = true;
    }

    public void close()
    {
        stopped = true;
        closed = true;
        collected.clear();
        reached.clear();
    }

    public boolean isClosed()
    {
        return closed;
    }

    // ---------------------------------------------------------------------------------------------
    // Traversal

    private void extendDepthFirst(Step step)
    {
        if (!mayExtend(step))
            return;
        Fanout fanout = new Fanout();
        for (Object[] hop : hopsFrom(step))
        {
            if (stopped)
                return;
            Step next = take(step, hop, fanout);
            if (next == null)
                continue;
            report(next);
            extendDepthFirst(next);
        }
    }

    private void extendBreadthFirst(Step root)
    {
        ArrayDeque<Step> queue = new ArrayDeque<Step>();
        queue.add(root);
        while (!queue.isEmpty() && !stopped)
        {
            Step step = queue.poll();
            if (!mayExtend(step))
                continue;
            Fanout fanout = new Fanout();
            for (Object[] hop : hopsFrom(step))
            {
                if (stopped)
                    return;
                Step next = take(step, hop, fanout);
                if (next == null)
                    continue;
                report(next);
                queue.add(next);
            }
        }
    }

    /** Whether to look for steps out of step's final vertex. */
    private boolean mayExtend(Step step)
    {
        if (stopped || step.depth >= depthLimit())
            return false;
        return qualifies(pathQualifier, step);
    }

    private long depthLimit()
    {
        long limit = maximumDepth;
        if (depthBeyondShortest >= 0 && shortestResult != Long.MAX_VALUE)
        {
            long beyond = shortestResult + depthBeyondShortest;
            if (beyond >= 0 && beyond < limit)
                limit = beyond;
        }
        return limit;
    }

    /** The step from step through hop {edge, vertex}, or null when it is not to be taken. */
    private Step take(Step step, Object[] hop, Fanout fanout)
    {
        if (fanout.count >= fanoutLimit)
            return null;
        ooObj edge = (ooObj) hop[0];
        ooObj vertex = (ooObj) hop[1];
        if (edge == null || vertex == null)
            return null;
        long vertexId = idOf(vertex);
        if (step.holds(vertexId))
            return null;
        if (noRevisit && reached.contains(vertexId))
            return null;

        Step next = new Step(step, edge, vertex, vertexId, hop[2]);
        if (next.depth > depthLimit())
            return null;
        if (view != null)
        {
            if (!view.isVisible(edge, false, next.vertices(), next.edges()))
                return null;
            if (!view.isVisible(vertex, true, next.vertices(), next.edges()))
                return null;
        }
        int slot = next.depth - 1;
        if (!slotQualifies(edgeQualifiers, slot, edge, next) || !slotQualifies(vertexQualifiers, slot, vertex, next))
            return null;
        Long taken = breadth.get(next.depth);
        long atDepth = (taken == null) ? 0 : taken;
        if (atDepth >= maximumBreadth)
            return null;

        breadth.put(next.depth, atDepth + 1);
        fanout.count++;
        if (noRevisit)
            reached.add(vertexId);
        return next;
    }

    private boolean slotQualifies(ObjectQualifier[] qualifiers, int slot, ooObj element, Step step)
    {
        if (qualifiers == null || slot < 0 || slot >= qualifiers.length || qualifiers[slot] == null)
            return true;
        return qualifiers[slot].doesQualify(element, step.vertices(), step.edges());
    }

    private void report(Step step)
    {
        if (stopped || !qualifies(resultQualifier, step))
            return;
        resultCount++;
        if (step.depth < shortestResult)
            shortestResult = step.depth;
        if (handler.isReverseMode())
            collected.add(new PathObjects(step.ids()));
        else
            handler.handleResultPath(step.path(), this);
        if (resultCount >= maximumResults)
            stop();
    }

    private boolean qualifies(PathQualifier qualifier, Step step)
    {
        if (qualifier == null)
            return true;
        if (qualifier instanceof CustomQualifier)
            return ((CustomQualifier) qualifier).qualify(step.path());
        if (qualifier instanceof PredicateQualifier)
            return ((PredicateQualifier) qualifier).qualifies(step.vertices(), step.edges());
        if (qualifier instanceof ObjectIdQualifier)
            return ((ObjectIdQualifier) qualifier).qualifies(step.vertex);
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // The edge store, read through the graph model's vertex handles

    /** The steps out of step's final vertex as {edge, vertex, vertex handle}, in the edge store's order. */
    private List<Object[]> hopsFrom(Step step)
    {
        com.solnevia.EdgeKind[] kinds = kindsOf(edgeKinds);
        if (kinds.length == 0 || fanoutLimit == 0)
            return Collections.emptyList();
        com.solnevia.VertexHandle handle = (step.handle instanceof com.solnevia.VertexHandle)
                ? (com.solnevia.VertexHandle) step.handle
                : ((com.solnevia.Vertex) step.vertex).getHandle();
        if (handle.getEdgeCount() == 0)
            return Collections.emptyList();
        List<Object[]> hops = new ArrayList<Object[]>();
        for (com.solnevia.navigation.Hop hop : handle.getNeighborHops(com.solnevia.BaseEdge.class.getName(), null, kinds))
            hops.add(new Object[] { hop.getEdge(), hop.getVertex(), hop.getVertexHandle() });
        return hops;
    }

    private static com.solnevia.EdgeKind[] kindsOf(byte mask)
    {
        List<com.solnevia.EdgeKind> kinds = new ArrayList<com.solnevia.EdgeKind>(4);
        if ((mask & EdgeTraversalPolicy.BIDIRECTIONAL) != 0)
            kinds.add(com.solnevia.EdgeKind.BIDIRECTIONAL);
        if ((mask & EdgeTraversalPolicy.INCOMING) != 0)
            kinds.add(com.solnevia.EdgeKind.INCOMING);
        if ((mask & EdgeTraversalPolicy.OUTGOING) != 0)
            kinds.add(com.solnevia.EdgeKind.OUTGOING);
        if ((mask & EdgeTraversalPolicy.ONEWAY) != 0)
            kinds.add(com.solnevia.EdgeKind.ONEWAY);
        return kinds.toArray(new com.solnevia.EdgeKind[kinds.size()]);
    }

    // ---------------------------------------------------------------------------------------------
    // Ids

    /** The long form of an object's id: slot<<48 | page<<32 | oc<<16 | db. */
    private static long idOf(ooObj object)
    {
        com.objy.db.app.ooId oid = object.getOid();
        long id = oid.getSlot() & 0xFFFFL;
        id = (id << 16) | (oid.getPage() & 0xFFFFL);
        id = (id << 16) | (oid.getOC() & 0xFFFFL);
        id = (id << 16) | (oid.getDB() & 0xFFFFL);
        return id;
    }

    private static com.objy.pm.ooId pmOidOf(ooObj object)
    {
        com.objy.db.app.ooId oid = object.getOid();
        if (oid instanceof com.objy.pm.ooId)
            return (com.objy.pm.ooId) oid;
        return new com.objy.pm.ooId(oid.getDB(), oid.getOC(), oid.getPage(), oid.getSlot(), oid.getTypeN());
    }

    private static final class Fanout
    {
        long count = 0;
    }

    /** A path, as its final step and a link to the path it extends. */
    private static final class Step
    {
        final Step parent;
        final ooObj edge;
        final ooObj vertex;
        final long vertexId;
        final Object handle;
        final int depth;
        private List<ooObj> vertices;
        private List<ooObj> edges;

        Step(Step parent, ooObj edge, ooObj vertex, long vertexId, Object handle)
        {
            this.parent = parent;
            this.edge = edge;
            this.vertex = vertex;
            this.vertexId = vertexId;
            this.handle = handle;
            this.depth = (parent == null) ? 0 : parent.depth + 1;
        }

        boolean holds(long id)
        {
            for (Step step = this; step != null; step = step.parent)
            {
                if (step.vertexId == id)
                    return true;
            }
            return false;
        }

        /** The vertices from the origin to this step's vertex. */
        List<ooObj> vertices()
        {
            if (vertices == null)
                fill();
            return vertices;
        }

        /** The edges of the steps, in order. */
        List<ooObj> edges()
        {
            if (edges == null)
                fill();
            return edges;
        }

        private void fill()
        {
            ooObj[] vertexArray = new ooObj[depth + 1];
            ooObj[] edgeArray = new ooObj[depth];
            for (Step step = this; step != null; step = step.parent)
            {
                vertexArray[step.depth] = step.vertex;
                if (step.depth > 0)
                    edgeArray[step.depth - 1] = step.edge;
            }
            vertices = Collections.unmodifiableList(java.util.Arrays.asList(vertexArray));
            edges = Collections.unmodifiableList(java.util.Arrays.asList(edgeArray));
        }

        Path path()
        {
            com.objy.pm.ooId[][] steps = new com.objy.pm.ooId[depth][];
            for (Step step = this; step.parent != null; step = step.parent)
                steps[step.depth - 1] = new com.objy.pm.ooId[] { pmOidOf(step.edge), pmOidOf(step.vertex) };
            return new Path(steps);
        }

        long[] ids()
        {
            long[] ids = new long[2 * depth];
            for (Step step = this; step.parent != null; step = step.parent)
            {
                ids[2 * (step.depth - 1)] = idOf(step.edge);
                ids[2 * (step.depth - 1) + 1] = step.vertexId;
            }
            return ids;
        }
    }
}
