package com.solnevia.impl.plugins.adp.pipelining;

import com.solnevia.EdgeKind;
import com.solnevia.impl.ObjectivityConnector;
import com.solnevia.impl.ObjectivityUtilities;
import com.objy.db.app.Session;

/**
 * This class represents a single edge endpoint task that connects
 * a peer connector to the target connector through a pipeline.
 */
public class EdgeEndpointTask extends PipelineTask
{
    /**
     * The peer connector, edge and target are all stored as packed long object IDs.
     */
    private long _peerConnectorId;
    private long _edgeId;

    // EdgeKind values are ordinal values, therefore we don't need more than a byte
    private byte _kind;
    private short _weight;
    private short _encodedEdgeType;

    /** Constructs a new edge endpoint task.
     * 
     * @param connectorId The lower-level Connector ID.
     * @param peerConnectorId The peer connector.
     * @param edgeId The edge ID.
     * @param edgeTypeId The edge type ID.
     * @param weight The edge endpoint weight.
     * @param kind The edge endpoint direction.
     */
    public EdgeEndpointTask(
            long connectorId, 
            long peerConnectorId,
            long edgeId,
            short edgeTypeId,
            short weight,
            EdgeKind kind)
    {
        super(connectorId);
        _peerConnectorId = peerConnectorId;
        _edgeId = edgeId;
        // Only the ordinal is stored, and getKind maps it back by position. EdgeKind constants
        // must keep their order between storing and processing a task. For example, ordinal 1 is
        // read back as EdgeKind.values()[1].
        _kind = (byte)kind.ordinal();
        _weight = weight;
        _encodedEdgeType = edgeTypeId;
    }
    
    protected EdgeKind getKind()
    {
        // Fields are read only after fetch(), as in process().
        fetch();
        return (EdgeKind.values()[_kind]);
    }

    /* (non-Javadoc)
     * @see com.solnevia.impl.plugins.adp.pipelining.PipelineTask#process(com.objy.db.app.Session)
     */
    @Override
    public void process(Session sess)
    {
        fetch();

        ObjectivityConnector connector = null;
        
        try
        {
            connector = (ObjectivityConnector)getTargetReference(sess);
        }
        catch(ClassCastException ex)
        {
            reportInvalidTask(ex);
        }

        // Connects the target to its peer using the stored edge ID, type, weight and direction.
        connector.connectAS(_peerConnectorId, _edgeId, _encodedEdgeType, _weight, getKind());
    }

    /* (non-Javadoc)
     * @see com.solnevia.impl.plugins.adp.pipelining.PipelineTask#getAuditLogEntry()
     */
    @Override
    public String getAuditLogEntry()
    {
        // Object IDs are printed in their string form, and type and weight as decimal numbers.
        return String.format(
                "%s : [targetId=%s] [peerId=%s] [edgeId=%s] [edgeType=%d] [weight=%d] [kind=%s]",
                EdgeEndpointTask.class.getSimpleName(),
                ObjectivityUtilities.getOidFromLong(getTargetId()).getString(),
                ObjectivityUtilities.getOidFromLong(_peerConnectorId).getString(),
                ObjectivityUtilities.getOidFromLong(_edgeId).getString(),
                _encodedEdgeType,
                _weight,
                getKind().toString());
    }

}
