/*
 * Stands in for an edge that may not exist yet, identified by its target vertex proxy, edge class
 * name and predicate. The edge id stays 0 until set or setId records one; while it is 0, get
 * returns null and requiresCreation is true. A separate flag records that a creation task was
 * submitted. Equality compares target, class name and predicate, ignoring the id and the flag.
 */
package com.solnevia.impl.plugins.pbp;

import com.solnevia.BaseEdge;
import com.solnevia.Edge;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.tasking.EdgeProxy;
import com.solnevia.tasking.VertexProxy;
import com.objy.db.app.Session;

public class EdgeProxyImpl implements EdgeProxy
{
    private VertexProxy _target;
    private long _edgeId;
    private boolean _createTaskSubmitted = false;
    private String _edgeClassName;
    private String _edgePredicate;
    
    EdgeProxyImpl(VertexProxy target, String className, String predicate)
    {
        _target = target;
        _edgeClassName = className;
        _edgePredicate = predicate;
    }

    @Override
    public Edge get()
    {
        if(_edgeId == 0)
        {
            return null;
        }

        // The id is resolved in the current session on every call rather than cached.
        return (Edge)ObjectivityUtilities.getObjectFromLong(Session.getCurrent(), _edgeId);
    }

    @Override
    public void set(Edge edge)
    {
        ((BaseEdge)edge).updateIndexes();
        
        // The edge's indexes are updated before its id is recorded.
        _edgeId = edge.getId();
    }

    @Override
    public void setTaskSubmitted()
    {
        _createTaskSubmitted = true;
    }

    @Override
    public boolean isTaskSubmitted()
    {
        return _createTaskSubmitted;
    }

    @Override
    public boolean requiresCreation()
    {
        return _edgeId == 0;
    }

    public VertexProxy getTarget()
    {
        return _target;
    }
    
    @Override
    public long getId()
    {
        return _edgeId;
    }
    
    public void setId(long oid)
    {
        _edgeId = oid;
    }
    
    public String getClassName()
    {
        return _edgeClassName;
    }
    
    public String getPredicate()
    {
        return _edgePredicate;
    }
    
    @Override
    public boolean equals(Object target)
    {
        if(target instanceof EdgeProxyImpl)
        {
            EdgeProxyImpl proxy = (EdgeProxyImpl)target;
            
            // The predicate may be null on both sides and still match; target and class name are
            // compared with equals directly.
            return getTarget().equals(proxy.getTarget()) &&
                getClassName().equals(proxy.getClassName()) &&
                (getPredicate() == null ? proxy.getPredicate() == null : getPredicate().equals(proxy.getPredicate()));
        }
        
        return false;
    }
}
