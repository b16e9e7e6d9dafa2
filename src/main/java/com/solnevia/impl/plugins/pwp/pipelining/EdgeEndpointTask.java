/*
 * A pipeline task for one edge endpoint. It keeps the peer connector, edge id, encoded edge type,
 * weight and kind for the target id given to the superclass. When processed, it passes them to the
 * native binding's connectEdgeEndpoint, and it also renders them as one audit log line.
 */
package com.solnevia.impl.plugins.pwp.pipelining;

import com.solnevia.EdgeKind;
import com.solnevia.impl.EdgeStorageOption;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.util.ObjectivityContext;

public class EdgeEndpointTask extends PipelineTask 
{     
    private long _peerConnectorId = 0;
    private long _edgeId = 0;
    private byte _kind = 0;
    private short _weight = 0;
    private short _encodedEdgeType = 0;
    
    public EdgeEndpointTask(long this_, long other, long edge, short encodedEdgeType, short weight, EdgeKind kind) 
    {
        super(this_);
        _peerConnectorId = other;
        _edgeId = edge;
        // The kind is stored as its enum ordinal in a byte, and getKind reverses this with
        // EdgeKind.values(), so reordering the EdgeKind constants would change how stored tasks
        // decode.
        _kind = (byte)kind.ordinal();
        _weight = weight;
        _encodedEdgeType = encodedEdgeType;
    }

    protected EdgeKind getKind()
    {
        fetch();
        return EdgeKind.values()[_kind];
    }
    
    @Override
    public void process(ObjectivityContext ctx) {
        // The edge type is decoded only here; the audit entry prints the encoded number. The
        // storage option is always the ordinal of MULTI_VARRAY.
        ctx.getNativeBinding().connectEdgeEndpoint(getTargetId(), _peerConnectorId, _edgeId, ObjectivityUtilities.decodeTypeNumber(_encodedEdgeType), _weight, _kind, EdgeStorageOption.MULTI_VARRAY.ordinal());
    }

    @Override
    public String getAuditLogEntry() {
        return String.format("%s : [targetId=%s] [peerId=%s] [edgeId=%s] [edgeType=%d] [weight=%d] [kind=%s]", 
                EdgeEndpointTask.class.getSimpleName(),
                ObjectivityUtilities.getOidFromLong(getTargetId()).getString(),
                ObjectivityUtilities.getOidFromLong(_peerConnectorId).getString(),
                ObjectivityUtilities.getOidFromLong(_edgeId).getString(),
                _encodedEdgeType,
                _weight,
                getKind().toString());
    }

}
