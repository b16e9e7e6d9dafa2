package com.solnevia.impl.plugins.pbp.pipelining;

import com.objy.pm.ooId;

/**
 * Data Object that is used for tracking when a container is initialized by a Java agent to indicate that
 * the Agent needs to start monitoring for tasks on that container.
 *
 */
public class PipelineContainerHandle {

	private ooId _containerOid;
	
	/**
	 * Holds only the container OID and no monitoring state.
	 */
	public PipelineContainerHandle(ooId containerOid) {
		_containerOid = containerOid;
	}
	
	/**
	 * The OID of the container being monitored.
	 */
	public ooId getContainerOid() { return _containerOid; }
	
	/**
	 * Calls getString on the OID, so a handle built with a null OID throws NullPointerException
	 * here.
	 */
	public String toString() {
		return "Handle for container [" + _containerOid.getString() + "]";
	}
	
}
