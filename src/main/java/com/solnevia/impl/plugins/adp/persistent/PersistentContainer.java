/*
 * Stores a container's object ID as a long and turns it back into a live container through the
 * session's federated database. Each getter calls fetch() before it reads the stored field.
 */
package com.solnevia.impl.plugins.adp.persistent;

import com.solnevia.impl.ObjectivityUtilities;
import com.objy.db.app.ooId;
import com.objy.db.app.ooObj;
import com.objy.db.app.storage.ooContObj;

public class PersistentContainer extends ooObj
{
	private long containerId = 0;
	
	public PersistentContainer(ooContObj container, long containerId)
	{
		this.containerId = containerId;
	}
	
	public ooContObj getContainerReference()
	{
		fetch();
		// The stored long is converted back into an ooId so that the federated database can look
		// up the container object.
		ooId containerId = ObjectivityUtilities.getOidFromLong(this.containerId);
		return (ooContObj) getSession().getFD().objectFrom(containerId);
	}
	
	public long getContainerId()
	{
		fetch();
		return containerId;
	}
	
}
