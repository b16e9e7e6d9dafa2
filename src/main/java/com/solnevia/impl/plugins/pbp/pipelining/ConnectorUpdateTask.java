/*
 * Abstract base for tasks aimed at a connector: the constructor files the task under the CONNECTOR
 * target group, and getTargetOid converts the stored long target id into an ooId.
 */
package com.solnevia.impl.plugins.pbp.pipelining;

import com.solnevia.TaskManager;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.tasking.TargetTask;
import com.objy.db.app.ooId;

abstract public class ConnectorUpdateTask extends TargetTask {

	// ======
	// Methods
	// ======

    public ConnectorUpdateTask(long connectorId) {
    	super(connectorId, TaskManager.TargetGroup.CONNECTOR);
    }

    
	public ooId getTargetOid() {
		fetch();
		return ObjectivityUtilities.getOidFromLong(this.getTargetId());
	}
}
