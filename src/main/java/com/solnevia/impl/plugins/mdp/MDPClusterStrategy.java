/*
 * Cluster strategy whose newContainer passes the caller, cast to a container, to the owning
 * MDPWorker, which swaps in the next container group.
 */
package com.solnevia.impl.plugins.mdp;

import com.objy.db.app.storage.ClusterStrategy;
import com.objy.db.app.storage.ooContObj;

public class MDPClusterStrategy extends ClusterStrategy
{
	private MDPWorker _owner = null;
	
	MDPClusterStrategy(MDPWorker owner)
	{
		this._owner = owner;
	}
	
	public ooContObj newContainer(Object caller)
	{
		return _owner.replaceContainerGroup((ooContObj) caller);
	}
}
