/*
 * A pipeline task that joins one end of an edge to a connector through the native binding. It
 * takes the peer connector, edge id, edge type, weight, kind and storage option. Kind is kept as
 * its enum ordinal. The storage option is packed into two flag bits and unpacked later by
 * getStorageOption. Pre-processing does nothing, process makes the single native call, and a
 * failure is only logged at debug level.
 */
package com.solnevia.impl.plugins.pbp.pipelining;

import com.solnevia.EdgeKind;
import com.solnevia.TaskManager;
import com.solnevia.impl.EdgeStorageOption;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pbp.tasking.PBPTaskContext;
import com.solnevia.tasking.TargetFinder;
import com.solnevia.tasking.TaskContext;
import com.objy.db.app.ooId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EdgeEndpointTask extends PipelineTask {

    // =======
    // Members
    // =======
	private static final Logger logger = LoggerFactory.getLogger(EdgeEndpointTask.class);

	private long _connectorId;
	private long _peerConnectorId;
	private long _edgeId;
	/**
	 * Stores EdgeKind.ordinal(), so getKind and the native call rely on the order in which
	 * EdgeKind is declared.
	 */
	private byte _kind;
	private short _weight;
	private short _encodedEdgeType;
	/**
	 * Bit 0 marks fixed storage and bit 1 marks embedded storage. For example, EMBEDDED_FIXED
	 * gives 3, EMBEDDED_VARRAY gives 2, MULTI_FIXED gives 1, and any other option gives 0.
	 */
	private byte _flags;

	private static final int FIXED_FLAG = 1;
	private static final int EMBEDDED_FLAG = 1<<1;
	

	// ======
	// Methods
	// ======
    public EdgeEndpointTask(final long connectorId, 
    					    final long peerConnectorId, 
    					    final long edgeId, 
    					    final short encodedEdgeType,
    					    final short weight, 
    					    final EdgeKind kind, 
    					    final EdgeStorageOption storageOption) {
    	super();
    	_connectorId = connectorId;
    	_peerConnectorId = peerConnectorId;
    	_edgeId = edgeId;
    	_kind = (byte)kind.ordinal();
    	_weight = weight;
    	_encodedEdgeType = encodedEdgeType;
    	
    	if (storageOption.equals(EdgeStorageOption.MULTI_FIXED) ||
    		storageOption.equals(EdgeStorageOption.EMBEDDED_FIXED)) {
    		_flags |= FIXED_FLAG;
    	}
    	
    	if (storageOption.equals(EdgeStorageOption.EMBEDDED_FIXED) ||
        	storageOption.equals(EdgeStorageOption.EMBEDDED_VARRAY)) {
        		_flags |= EMBEDDED_FLAG;
        }
    }
    
	@Override
	public long getTargetId() {
		fetch();
		return _connectorId;
	}


	public long getPeerId() {
		fetch();
		return _peerConnectorId;
	}
	

	protected EdgeKind getKind() {
		fetch();
		return EdgeKind.values()[_kind];
	}
	
	private boolean isFixed() {
		fetch();
		return ((_flags & FIXED_FLAG) != 0);
	}


	private boolean isEmbedded() {
		fetch();
		return ((_flags & EMBEDDED_FLAG) != 0);
	}
	

	/**
	 * Reverses the constructor's packing. Flags 3 become EMBEDDED_FIXED, 2 becomes
	 * EMBEDDED_VARRAY, 1 becomes MULTI_FIXED, and 0 falls through to MULTI_VARRAY.
	 */
	private EdgeStorageOption getStorageOption() {
		
		if (isFixed() && isEmbedded()) {
			return EdgeStorageOption.EMBEDDED_FIXED;
		} else if (isEmbedded()) {
			return EdgeStorageOption.EMBEDDED_VARRAY;
		} else if (isFixed()) {
			return EdgeStorageOption.MULTI_FIXED;
		} 
		
		return EdgeStorageOption.MULTI_VARRAY;
	}
	

	@Override
	public void preProcess(TargetFinder finder, TaskContext context) {
		return;
	}

	/**
	 * The context must be a PBPTaskContext, or the cast fails. The edge type is decoded before the
	 * call, while kind and storage option are passed as ordinals.
	 */
	@Override
	public void process(TaskContext context) {
		((PBPTaskContext)context).getNativeBinding().connectEdgeEndpoint(
				this.getTargetId(), 
				_peerConnectorId, 
				_edgeId, 
				ObjectivityUtilities.decodeTypeNumber(_encodedEdgeType), 
				_weight, 
				_kind, 
				getStorageOption().ordinal());
		
	}

	/**
	 * Only logs the task's fields with the ids shown as oid strings; it does not retry or rethrow.
	 */
	@Override
	public void onTaskFailure(Throwable reason) {
		
		logger.debug(
				String.format("%s : [targetId=%s] [peerId=%s] [edgeId=%s] [edgeType=%d] [weight=%d] [kind=%s] [storage=%s]",
						EdgeEndpointTask.class.getSimpleName(),
						ObjectivityUtilities.getOidFromLong(this.getTargetId()).getString(),
						ObjectivityUtilities.getOidFromLong(_peerConnectorId).getString(),
						ObjectivityUtilities.getOidFromLong(_edgeId).getString(),
						_encodedEdgeType,
						_weight,
						this.getKind().toString(),
						this.getStorageOption().toString()));
	}
	
	public ooId getTargetOid() {
		fetch();
		return ObjectivityUtilities.getOidFromLong(_connectorId);
	}

	/**
	 * Always reports the CONNECTOR group, matching the connector id returned as the target id.
	 */
	@Override
	public TaskManager.TargetGroup getTargetGroup() {
		return TaskManager.TargetGroup.CONNECTOR;
	}
	
}
