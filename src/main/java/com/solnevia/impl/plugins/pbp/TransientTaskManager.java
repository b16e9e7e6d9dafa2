/*
 * Collects vertex and edge representations in memory and writes them to the graph database in one
 * pass when preProcessAllTasks runs. The represent methods sort each input. A part whose target
 * already has a primary id is updated in place at once. Any other part is resolved through the
 * task context's target finder into a proxy and queued in targetVertices or targetEdges, with
 * targetConnectors pairing each edge proxy that may need creating with the vertex proxy whose id
 * becomes its source. preProcessAllTasks runs the base class's step, writes the queued vertices so
 * their proxies hold ids, then the connected edges, and finally empties all three maps.
 */
package com.solnevia.impl.plugins.pbp;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.solnevia.BaseEdge;
import com.solnevia.BaseVertex;
import com.solnevia.InvalidOperationException;
import com.solnevia.impl.GraphSessionData;
import com.solnevia.impl.plugins.pbp.pipelining.tasks.TaskUtils;
import com.solnevia.impl.plugins.pbp.tasking.PBPTaskContext;
import com.solnevia.tasking.CustomTask;
import com.solnevia.tasking.EdgeRepresentation;
import com.solnevia.tasking.RepresentEdgeId;
import com.solnevia.tasking.VertexProxy;
import com.solnevia.tasking.VertexRepresentation;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class TransientTaskManager extends TaskProcessor
{
    /**
     * Null until the first represent call; initialize() uses it as the signal to create all three
     * maps, and preProcessAllTasks and clearAllTasks do nothing while it is null. It is a multimap
     * because several representations can resolve to the same proxy.
     */
    private Multimap<VertexProxy, VertexRepresentation> targetVertices = null;
    /**
     * Maps the vertex proxy whose id serves as the edge source in addEdge to each edge proxy
     * queued from it. The same edge proxy can be listed under more than one key, which
     * preProcessAllTasks filters out.
     */
    private Multimap<VertexProxy, EdgeProxyImpl> targetConnectors;
    /**
     * Holds every representation that resolved to an edge proxy; preProcessAllTasks reaches these
     * entries only through the edge proxies listed in targetConnectors.
     */
    private Multimap<EdgeProxyImpl, EdgeRepresentation> targetEdges;
    
    @Override
    public void submitTask(CustomTask task)
    {
        // Always throws; work reaches this manager through the represent overloads instead.
        throw new InvalidOperationException("Currently, custom transient tasks are not supported.");
    }

    private void initialize()
    {
        // Creates all three maps together on first use. Later calls keep them, since clearAllTasks
        // empties the maps rather than setting them back to null.
        if (this.targetVertices == null)
        {
            this.targetVertices = ArrayListMultimap.create();
            this.targetConnectors = ArrayListMultimap.create();
            this.targetEdges = ArrayListMultimap.create();
        }
    }
    
    private VertexProxy upsertVertex(VertexRepresentation vertex)
    {
        validateClass(vertex);
        VertexProxy ret;
        Object[] primaryPair = TaskUtils.getPrimaryPair(vertex);
        Class vertexClazz = TaskUtils.getClass(vertex);
        
        // The type of the primary value picks the finder overload: String, then Integer, and
        // anything else is cast to Long, so a value of another type throws ClassCastException
        // here.
        if (primaryPair[1] instanceof String)
        {
            ret = getTaskContext().getTargetFinder().getVertexProxy(vertexClazz, (String)primaryPair[0], (String)primaryPair[1]);
        }
        else if (primaryPair[1] instanceof Integer)
        {
            ret = getTaskContext().getTargetFinder().getVertexProxy(vertexClazz, (String)primaryPair[0], ((Integer)primaryPair[1]).intValue());
        }
        else
        {
            ret = getTaskContext().getTargetFinder().getVertexProxy(vertexClazz, (String)primaryPair[0], ((Long)primaryPair[1]).longValue());            
        }
        this.targetVertices.put(ret, vertex);
        return ret;
    }
    
    /**
     * Used when neither end has a known id. An edge without a primary property name (pair[0] null)
     * is matched by class name alone; otherwise the predicate built from the name/value pair is
     * also passed.
     */
    private EdgeProxyImpl upsertEdge(EdgeRepresentation edge, VertexProxy tail, VertexProxy head)
    {
        validateClass(edge);
        EdgeProxyImpl ret;
        Object[] primaryPair = TaskUtils.getPrimaryPair(edge);
        
        if (primaryPair[0] == null)
        {
            ret = (EdgeProxyImpl)getTaskContext().getTargetFinder().getEdgeProxy(tail, head, TaskUtils.getClass(edge).getName(), null);
        }
        else
        {
            //property name/value pair for edge
            ret = (EdgeProxyImpl)getTaskContext().getTargetFinder().getEdgeProxy(tail, head, TaskUtils.getClass(edge).getName(), 
                    TaskUtils.getPredicateFromPrimaryPair(primaryPair));
        }
        this.targetEdges.put(ret, edge);
        return ret;
    }
    
    /**
     * Same lookup as the proxy overload, for an edge whose two ends both exist and are given by
     * id.
     */
    private EdgeProxyImpl upsertEdge(EdgeRepresentation edge, long sourceId, long targetId)
    {
        validateClass(edge);
        EdgeProxyImpl ret;
        Object[] primaryPair = TaskUtils.getPrimaryPair(edge);
        
        if (primaryPair[0] == null)
        {
            ret = (EdgeProxyImpl)getTaskContext().getTargetFinder().getEdgeProxy(sourceId, targetId, TaskUtils.getClass(edge).getName(), null);
        }
        else
        {
            //property name/value pair for edge
            ret = (EdgeProxyImpl)getTaskContext().getTargetFinder().getEdgeProxy(sourceId, targetId, TaskUtils.getClass(edge).getName(), 
                    TaskUtils.getPredicateFromPrimaryPair(primaryPair));
        }
        this.targetEdges.put(ret, edge);
        return ret;
    }
    
    /**
     * Looks up the edge between an existing vertex id and a vertex proxy and queues it. isSource
     * is true when that id belongs to the head rather than the tail.
     */
    private EdgeProxyImpl upsertEdge(EdgeRepresentation edge, long sourceId, VertexProxy targetProxy, boolean isSource)
    {
        validateClass(edge);
        EdgeProxyImpl ret;
        Object[] primaryPair = TaskUtils.getPrimaryPair(edge);
        
        if (primaryPair[0] == null)
        {
            ret = (EdgeProxyImpl)getTaskContext().getTargetFinder().getEdgeProxy(sourceId, targetProxy, TaskUtils.getClass(edge).getName(), null);
        }
        else
        {
            //property name/value pair for edge
            ret = (EdgeProxyImpl)getTaskContext().getTargetFinder().getEdgeProxy(sourceId, targetProxy, TaskUtils.getClass(edge).getName(), 
                    TaskUtils.getPredicateFromPrimaryPair(primaryPair));
        }
        EdgeRepresentation toUse = edge;
        if (isSource)
        {
            // the edge is stored from the other end, so its kind is reversed
            RepresentEdgeId idToUse = new RepresentEdgeId((Class)TaskUtils.getClass(edge), edge.getKind().opposite(), edge.getWeight());
            // A new representation carries the reversed id and copyInto fills in the rest, so the
            // caller's edge object keeps its own kind.
            toUse = new EdgeRepresentation(idToUse);
            TaskUtils.copyInto(toUse, edge);
        }
        this.targetEdges.put(ret, toUse);
        return ret;
    }
    
    /**
     * Applies the update and relative properties straight to the stored vertex, at once rather
     * than when preProcessAllTasks runs.
     */
    private void updateVertex(VertexRepresentation vertex, long id)
    {
        BaseVertex target = (BaseVertex)getTaskContext().getGraphDatabase().getVertex(id);
        TaskUtils.setPropertiesOnUpdate(target, TaskUtils.getUpdateProperties(vertex), TaskUtils.getRelativeProperties(vertex));
    }
    
    /**
     * Edge counterpart of updateVertex: changes are applied immediately to the stored edge with
     * this id.
     */
    private void updateEdge(EdgeRepresentation edgeRep, long id)
    {
        BaseEdge target = (BaseEdge)getTaskContext().getGraphDatabase().getEdge(id);
        TaskUtils.setPropertiesOnUpdate(target, TaskUtils.getUpdateProperties(edgeRep), TaskUtils.getRelativeProperties(edgeRep));
    }    
    
    @Override
    public void represent(VertexRepresentation vertex)
    {
        initialize();
        // A vertex with a known id is updated immediately and never queued; any other is queued
        // for creation or a later update.
        if (TaskUtils.targetHasPrimaryId(vertex))
        {
            updateVertex(vertex, TaskUtils.getPrimaryId(vertex));
        }
        else
        {
            upsertVertex(vertex);
        }
    }

    @Override
    public void represent(VertexRepresentation tail, EdgeRepresentation edge, VertexRepresentation head)
    {
        initialize();
        if (tail == null || edge == null || head == null)
        {
            throw new IllegalArgumentException("The data representations cannot be null.");
        }
        
        //if all 3 things exist, only apply updates
        if (TaskUtils.targetHasPrimaryId(tail) && TaskUtils.targetHasPrimaryId(edge) && TaskUtils.targetHasPrimaryId(head))
        {
            if (TaskUtils.targetHasUpdate(tail))
            {
                updateVertex(tail, TaskUtils.getPrimaryId(tail));
            }
            
            if (TaskUtils.targetHasUpdate(edge))
            {
                updateEdge(edge, TaskUtils.getPrimaryId(edge)); 
            }
            
            if (TaskUtils.targetHasUpdate(head))
            {
                updateVertex(head, TaskUtils.getPrimaryId(head));
            }
        }
        //If we have tail and head, but edge requires upsert.
        else if (TaskUtils.targetHasPrimaryId(tail) && TaskUtils.targetHasPrimaryId(head))
        {
            if (TaskUtils.targetHasUpdate(tail))
            {
                updateVertex(tail, TaskUtils.getPrimaryId(tail));
            }
            
            if (TaskUtils.targetHasUpdate(head))
            {
                updateVertex(head, TaskUtils.getPrimaryId(head));
            }
            long tailId = TaskUtils.getPrimaryId(tail);
            //Upsert with edge
            EdgeProxyImpl eP = upsertEdge(edge, tailId, TaskUtils.getPrimaryId(head));
            // A new lookup proxy holding the tail id stands in for the tail so preProcessAllTasks
            // can use that id as the edge source. Each call makes a separate proxy object, so one
            // tail id may appear under several keys.
            VertexProxyImpl connector = new VertexProxyImpl(true);
            connector.setId(tailId);
            targetConnectors.put(connector, eP);
        }
        //If we have a tail, but head (and possibly edge) requires upsert.
        else if (TaskUtils.targetHasPrimaryId(tail)) 
        {
            if (TaskUtils.targetHasUpdate(tail))
            {
                updateVertex(tail, TaskUtils.getPrimaryId(tail));
            }
            
            // The edge already exists, so only the head is queued and no connector is added,
            // because no edge is created.
            if (TaskUtils.targetHasPrimaryId(edge))
            {
                if (TaskUtils.targetHasUpdate(edge))
                {
                    updateEdge(edge, TaskUtils.getPrimaryId(edge));
                }
                upsertVertex(head);
            }
            else
            {
                VertexProxy hP = upsertVertex(head);
                long tailId = TaskUtils.getPrimaryId(tail);
                // The edge runs from the known tail id to the head's proxy, so isSource is false.
                EdgeProxyImpl eP = upsertEdge(edge, tailId, hP, false);
                VertexProxyImpl connector = new VertexProxyImpl(true);
                connector.setId(tailId);
                targetConnectors.put(connector, eP);
            }
        }
        //If we have a head, but tail (and possibly edge) requires upsert.
        else if (TaskUtils.targetHasPrimaryId(head))
        {
            if (TaskUtils.targetHasUpdate(head))
            {
                updateVertex(head, TaskUtils.getPrimaryId(head));
            }
            
            if (TaskUtils.targetHasPrimaryId(edge))
            {
                if (TaskUtils.targetHasUpdate(edge))
                {
                    updateEdge(edge, TaskUtils.getPrimaryId(edge));
                }
                upsertVertex(tail);
            }
            else
            {
                VertexProxy tP = upsertVertex(tail);
                long hId = TaskUtils.getPrimaryId(head);
                // Here the known id is the head's, so isSource is true: the edge is queued with
                // its kind reversed and will be written from the head id, which is why the
                // connector holds hId.
                EdgeProxyImpl eP = upsertEdge(edge, hId, tP, true);
                VertexProxyImpl connector = new VertexProxyImpl(true);
                connector.setId(hId);
                targetConnectors.put(connector, eP);                
            }
        }
        //Case: only edge matches
        else if (TaskUtils.targetHasPrimaryId(edge))
        {
            // Only the edge matches: it is updated now, and both ends are queued without a
            // connector because no edge needs creating.
            if (TaskUtils.targetHasUpdate(edge))
            {
                updateEdge(edge, TaskUtils.getPrimaryId(edge)); 
            }    
            upsertVertex(tail);
            upsertVertex(head);
        }
        else
        {
            // Nothing exists yet. The tail proxy itself becomes the connector key, and its id is
            // filled in once preProcessAllTasks creates the tail. Argument evaluation queues the
            // head before the edge lookup runs.
            VertexProxy tP = upsertVertex(tail);
            EdgeProxyImpl eP = upsertEdge(edge, tP, upsertVertex(head));
            targetConnectors.put(tP, eP);
        }
    }
    
    @Override
    public void preProcessAllTasks()
    {
        // The maps are still null if represent was never called, in which case nothing is written
        // and nothing is cleared.
        if (this.targetVertices != null)
        {
            try
            {
                super.preProcessAllTasks();
                
                if (this.targetVertices != null)
                {
                    //Stub out all vertices and set properties
                    for (VertexProxy vP : this.targetVertices.keySet())
                    {
                        for (VertexRepresentation v : this.targetVertices.get(vP))
                        {
                            // A proxy with id 0 has no stored vertex yet. After the first
                            // representation creates one, setId makes requiresCreation false, so
                            // any further representations under the same proxy are applied as
                            // updates to that vertex.
                            if (vP.requiresCreation())
                            {
                                BaseVertex vertex = (BaseVertex)TaskUtils.getTransientTarget(v);
                                // A prebuilt target object attached to the representation is
                                // stored as is; only without one is a vertex built from the
                                // representation's properties.
                                if (vertex == null)
                                {
                                    vertex = (BaseVertex)TaskUtils.createAndSetProperties(v);
                                }
                                getTaskContext().getGraphDatabase().addVertex(vertex);
                                TaskUtils.nameTargetVertexIfRequired(getTaskContext().getGraphDatabase(), v, vertex);
                                ((VertexProxyImpl)vP).setId(vertex.getId());
                            }
                            else
                            {
                                if (TaskUtils.targetHasUpdate(v))
                                {
                                    updateVertex(v, vP.getId());
                                }
                            }
                        }
                    }
                    
                    // An edge proxy listed under several connector keys is written only once: add
                    // returns false for a proxy already seen, and the loop skips it.
                    Set<EdgeProxyImpl> processedEdges = new HashSet<EdgeProxyImpl>();
                    for (VertexProxy vP : targetConnectors.keySet())
                    {
                        for (EdgeProxyImpl ePImpl : targetConnectors.get(vP))
                        {
                            if (!processedEdges.add(ePImpl))
                            {
                                continue;
                            }
                            for (EdgeRepresentation e : this.targetEdges.get(ePImpl))
                            {
                                if (ePImpl.requiresCreation())
                                {
                                    BaseEdge edge = (BaseEdge)TaskUtils.getTransientTarget(e);
                                    if (edge == null)
                                    {
                                        edge = (BaseEdge)TaskUtils.createAndSetProperties(e);
                                    }
                                    // The source is the connector's id and the target is the proxy
                                    // target's id, so the vertex pass above must already have
                                    // given new vertices their ids.
                                    getTaskContext().getGraphDatabase().addEdge(edge, vP.getId(), ePImpl.getTarget().getId(), e.getKind(), e.getWeight());
                                    ePImpl.setId(edge.getId());
                                }
                                else
                                {
                                    if (TaskUtils.targetHasUpdate(e))
                                    {
                                        updateEdge(e, ePImpl.getId());
                                    }
                                }
                            }
                        }                    
                    }
                }
            }
            finally
            {
                // The collected data is cleared even when writing fails, so the next batch does
                // not replay it.
                clearAllTasks();
            }
        }
    }

    /**
     * Drops the collected representations and task group data. The maps are kept for reuse.
     */
    public void clearAllTasks()
    {
        // Does nothing before the first represent call, while the maps are still null.
        if (this.targetVertices != null)
        {
            targetVertices.clear();
            targetConnectors.clear();
            targetEdges.clear();
            getTaskContext().clearTaskGroupData();
        }
    }

    /**
     * Builds the task context from the session data's session, graph, target manager and placement
     * worker. The casts require the pbp implementations of the target manager and worker.
     */
    public void setSessionData(GraphSessionData sessionData)
    {
        setTaskContext(new PBPTaskContext(sessionData.getSession(), sessionData.getGraph(), (TargetFinderImpl)sessionData.getTargetManager(), (PBPWorker)sessionData.getPlacementWorker()));
    }
}
