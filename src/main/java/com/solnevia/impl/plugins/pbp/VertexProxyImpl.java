/*
 * Tracks a vertex by id, with 0 meaning no stored vertex yet, along with proxies for edges from it
 * to head vertices. requiresCreation and get both depend on that zero id, and set or setId fill it
 * in once the vertex exists. getTargetEdge records edge proxies, keeping the first in a field and
 * later ones in a map keyed by head. findAllEdgeTargets then resolves the ids of recorded edges
 * whose heads already exist, through the stored vertex's handle.
 */
package com.solnevia.impl.plugins.pbp;

import com.solnevia.BaseVertex;
import com.solnevia.GraphDatabase;
import com.solnevia.Vertex;
import com.solnevia.impl.VertexHandleImpl;
import com.solnevia.tasking.EdgeProxy;
import com.solnevia.tasking.VertexProxy;
import com.objy.db.app.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VertexProxyImpl implements VertexProxy
{
    /**
     * 0 means no stored vertex yet: get returns null and requiresCreation returns true while it
     * holds 0.
     */
    private long _vertexId = 0L;
    private boolean _createTaskSubmitted = false;
    /**
     * Only reported through shouldLookup; TransientTaskManager passes true when it builds proxies
     * for vertices whose ids it already knows.
     */
    private boolean _lookup;
    /**
     * The first edge proxy recorded; _targetEdges is created only when a second, unequal one
     * arrives.
     */
    private EdgeProxyImpl _targetEdge = null;
    private HashMap<VertexProxy, EdgeProxyImpl> _targetEdges;
    
    public VertexProxyImpl(boolean lookup)
    {
        this._lookup = lookup;
    }
    
    public boolean shouldLookup()
    {
        return _lookup;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Vertex get()
    {
        if (_vertexId == 0L)
        {
            return null;
        }
        else
        {
            // A new handle is made on each call, so the vertex is fetched by its id every time.
            return new VertexHandleImpl(_vertexId).getVertex();
        }
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(Vertex vertex)
    {
        if (vertex == null)
        {
            throw new IllegalArgumentException("vertex cannot be set to null");
        }
        ((BaseVertex)vertex).updateIndexes();
        this._vertexId = vertex.getId();
    }

    public void setId(long id)
    {
        this._vertexId = id;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean requiresCreation()
    {
        return (this.getId() == 0L);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getId()
    {
        return _vertexId;
    }

    /**
     * Returns the proxy for the edge to the given head. The first edge is kept in a single field;
     * further edges are cached in a map keyed by head.
     */
    public EdgeProxy getTargetEdge(VertexProxy head, String className, String predicate)
    {
        // When an earlier proxy equals this new one, the earlier object is returned, so it keeps
        // any id already set on it.
        EdgeProxyImpl current = new EdgeProxyImpl(head, className, predicate);
        if (_targetEdge == null)
        {
            _targetEdge = current;
            return _targetEdge;
        }
        else if (_targetEdge.equals(current))
        {
            return _targetEdge;
        }
        else
        {
            // The map is created on the second distinct edge. For a head already in the map with
            // an unequal proxy, the new proxy replaces the old one, so each head keeps one map
            // entry.
            if (_targetEdges == null)
            {
                _targetEdges = new HashMap<>();
            }
            else
            {
                if (_targetEdges.containsKey(head))
                {
                    if (_targetEdges.get(head).equals(current))
                    {
                        return _targetEdges.get(head);
                    }
                }
            }
            _targetEdges.put(head, current);
            return current;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setTaskSubmitted()
    {
        this._createTaskSubmitted = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTaskSubmitted()
    {
        return this._createTaskSubmitted;
    }
    
    /**
     * If there are existing targets we want to attach the edge to, we obtain the edge ids.
     * @return the number of target edges looked up
     */
    public int findAllEdgeTargets(GraphDatabase graph, Session session)
    {
        // There is nothing to look up while this vertex has no id or no edge has been recorded.
        if (this.requiresCreation() || _targetEdge == null)
        {
            return 0;
        }
        else
        {
            VertexHandleImpl vHandle = (VertexHandleImpl)graph.getVertexHandle(this.getId());
            int ret = 0;
            // With one recorded edge whose head exists, its id is fetched directly by neighbor id,
            // class name and predicate.
            if (_targetEdges == null && !_targetEdge.getTarget().requiresCreation())
            {
                _targetEdge.setId(vHandle.getEdgeIdToNeighbor(_targetEdge.getTarget().getId(), _targetEdge.getClassName(), _targetEdge.getPredicate()));
                ret = 1;
            }
            else if (_targetEdges != null)
            {
                // Otherwise every recorded edge whose head exists is resolved in a single handle
                // call. The returned count is the number passed to that call.
                List<EdgeProxy> targetEdgesForHandle = new ArrayList<>();
                if (!_targetEdge.getTarget().requiresCreation())
                {
                    targetEdgesForHandle.add(_targetEdge);
                }
                for (EdgeProxyImpl eP : _targetEdges.values())
                {
                    if (!eP.getTarget().requiresCreation())
                    {
                        targetEdgesForHandle.add(eP);
                    }
                }
                if (!targetEdgesForHandle.isEmpty())
                {
                    vHandle.getEdgeToNeighbors(targetEdgesForHandle); 
                }
                ret = targetEdgesForHandle.size();
            }
            return ret;
        }
    }
    
    /**
     * Keeps the id and the task flag and drops only the edge bookkeeping, so requiresCreation is
     * unchanged.
     */
    public void clear()
    {
        this._targetEdge = null;
        if (this._targetEdges != null)
        {
            this._targetEdges.clear();
            this._targetEdges = null;
        }
    }
}
