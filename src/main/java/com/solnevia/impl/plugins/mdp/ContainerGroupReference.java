package com.solnevia.impl.plugins.mdp;

import com.objy.db.app.ooObj;
import com.objy.db.app.storage.ooContObj;

/**
 * This persistent object holds the same fields as ContainerGroup, which copies each of them after
 * a fetch.
 */
class ContainerGroupReference extends ooObj
{
	// Persistent record of a container group, holding the store strings of its
	// containers and group object; ContainerGroup is built from it on load
	public ContainerGroupReference(String name, ooContObj vertexCont, ooContObj edgeCont, ooContObj connectorCont, PersistentContainerGroup group, String alias)
	{
		this.name = name;
		groupRef = group.getOid().getStoreString();
		vertexContainerRef = vertexCont.getOid().getStoreString();
		edgeContainerRef = edgeCont.getOid().getStoreString();
		connectorContainerRef = connectorCont.getOid().getStoreString();
		hostname = alias;
	}
	
	/**
	 * All references are store strings, not live objects, so they can be resolved in any session.
	 */
	public String 	name = null;
	public String 	groupRef = null;
	public String	vertexContainerRef	= null;
	public String	edgeContainerRef	= null;
	public String 	connectorContainerRef = null;
	public String 	hostname			= null;
}
