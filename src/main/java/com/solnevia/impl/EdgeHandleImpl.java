package com.solnevia.impl;

import com.solnevia.Edge;
import com.solnevia.EdgeDirection;
import com.solnevia.EdgeHandle;
import com.solnevia.EdgeKind;
import com.solnevia.InvalidOperationException;
import com.solnevia.VertexHandle;
import com.objy.db.app.Session;
import com.objy.db.ooSessionDataNotFound;
import com.objy.pm.IGBinding;

/**
 * Implementation of the EdgeHandle interface.
 * <p>
 * This is the reference that is bound to embedded edges.
 *
 */
public class EdgeHandleImpl implements EdgeHandle
{
    /**
     * An edge is addressed by chunk id and index. Every lookup goes through the binding of the
     * current session, so a transaction must be active.
     */
    private int _index;
    private long _arrayId;
    private VertexHandle _peer;
    private Edge _edge = null;
    
    
    /**
     * Constructs a handle to an edge at a given index in a chunk 
     * using the chunk dbId
     * 
     * @param arrayId the chunk dbId
     * @param index the index of the edge in the chunk
     * 
     */
    public EdgeHandleImpl(long arrayId, int index)
    {
        _index = index;
        _arrayId = arrayId;
    }

    
    @Override
    public Edge getEdge()
    {
        // Fetched once and cached; setEdge may fill it first.
        if( _edge==null )
            _edge = (Edge) getBinding().getEdgeAt(_arrayId, _index);   

        return _edge; 
    }
    
    
    /**
     * Sets the local handle's edge object, bypassing the normal getEdge() method.
     * <p>
     * This method is used when the full edge object is required, but an embedded
     * edge handle was encountered.  To improve performance, the edge object is repaired 
     * at the time the handle is detected.
     * 
     * @param edge The edge object to store.
     */
    protected void setEdge(ObjectivityEdge edge) {
    	_edge = edge;
    }

    
    @Override
    public long getId()
    {
        return getBinding().getEdgeIdAt(_arrayId, _index);
    }
    
    
    @Override
    public EdgeKind getKind()
    {
        return ObjectivityUtilities.decodeEdgeKind(getBinding().getKindAt(_arrayId, _index));
    }
    
    
    @Override
    public long getTypeId()
    {
        return getBinding().getEdgeTypeAt(_arrayId, _index);
    }
    
    
    @Override
    public VertexHandle getPeer()
    {
        // Built once from the peer id and cached.
        if( _peer==null )
            _peer = new VertexHandleImpl(getBinding().getPeerIdAt(_arrayId, _index));
        
        return _peer;
    }

    
    @Override
    public short getWeight()
    {
        // The binding's weight is narrowed to short.
        return (short)getBinding().getWeightAt(_arrayId, _index);
    }
    

    @Override
    public void setWeight(short value)
    {
        this.setWeight(value, EdgeDirection.BOTH);
    }

    
    /**
     * OUTGOING writes only this handle, INCOMING only the peer's handle for the same edge id, and
     * BOTH writes both. The peer lookup runs before any write.
     */
    @Override
    public void setWeight(short value, EdgeDirection direction)
    {
    	EdgeHandleImpl oppositeHandle = null;

		if (direction == EdgeDirection.BOTH || direction == EdgeDirection.INCOMING) {
			// Get peer so it can find the corresponding handle and set the
			// weight on both sides
			VertexHandle peer = getPeer();
			oppositeHandle = (EdgeHandleImpl) ((VertexHandleImpl) peer).findEdgeHandle(getBinding().getEdgeIdAt(_arrayId, _index));
		}

		if (direction == EdgeDirection.BOTH || direction == EdgeDirection.OUTGOING) {
			setLocalHandleWeight(value);
		}

		if (direction == EdgeDirection.BOTH || direction == EdgeDirection.INCOMING) {
			oppositeHandle.setLocalHandleWeight(value);
		}
    }
    
    
    protected void setLocalHandleWeight(short value) 
    {
    	getBinding().setWeightAt(_arrayId, _index, value);    	
    }
    
    
    /**
     * Throws when there is no current session, or when the session has no session data.
     */
    public IGBinding getBinding()
    {
        IGBinding binding = null;
        com.objy.db.app.Session osess = com.objy.db.app.Session.getCurrent();

        if( osess!=null ) {
            // Get the placement worker for accessing edges.                   
            try {
                binding = SolneVia.getSessionData(osess).getPlacementWorker().getNativeBinding();
            } catch( ooSessionDataNotFound e ) {
                throw new IllegalStateException("No session data for the current session", e);
            }
        } else 
            throw InvalidOperationException.NOT_IN_TRANSACTION();
    
        return binding;
    }

}
