/*
 * Holds one container group as store strings: its vertex, edge and connector containers, the group
 * object and a host alias. It is built either from live objects or from a persistent
 * ContainerGroupReference.
 */
package com.solnevia.impl.plugins.mdp;

import com.objy.db.app.storage.ooContObj;

class ContainerGroup
{
	public ContainerGroup(String name, ooContObj vertexCont, ooContObj edgeCont, ooContObj connectorCont, PersistentContainerGroup group, String alias)
	{
		this.name = name;
		vertexContainer = vertexCont.getOid().getStoreString();
		edgeContainer = edgeCont.getOid().getStoreString();
		connectorContainer = connectorCont.getOid().getStoreString();
		groupRef = group.getOid().getStoreString();
		hostname = alias;
	}

	public ContainerGroup(ContainerGroupReference ref)
	{
		// Loads the reference's persistent fields before they are copied.
		ref.fetch();
		this.name = ref.name;
		vertexContainer = ref.vertexContainerRef;
		edgeContainer = ref.edgeContainerRef;
		connectorContainer = ref.connectorContainerRef;
		groupRef = ref.groupRef;
		hostname = ref.hostname;
	}
	
	public boolean isLocal(String nameToCheck)
	{
		// nameToCheck must not be null; the comparison is exact and case-sensitive.
		return nameToCheck.equals(hostname);
	}
	
	/**
	 * Container groups are always reported as usable.
	 */
	public boolean isUsable()
	{
		return true;
	}
	
	public String 	name = null;
	public String	vertexContainer = null;
	public String 	edgeContainer = null;
	public String	connectorContainer = null;
	public String	groupRef = null;
	public String	hostname = null;
}
