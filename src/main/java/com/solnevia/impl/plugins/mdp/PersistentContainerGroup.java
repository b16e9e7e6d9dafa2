/*
 * Persistent record of a container group's name and its vertex, edge and connector containers;
 * MultipleDatabasePlacement clusters one into each federated database per group.
 */
package com.solnevia.impl.plugins.mdp;

import com.objy.db.app.ooObj;
import com.objy.db.app.storage.ooContObj;

class PersistentContainerGroup extends ooObj
{
    public PersistentContainerGroup(String name, ooContObj vertex, ooContObj edge, ooContObj conn)
    {
        this.name = name;
        this.vertexContainer = vertex;
        this.edgeContainer = edge;
        this.connectorContainer = conn;
    }
    
    public String name = null;
    public ooContObj vertexContainer = null;
    public ooContObj edgeContainer = null;
    public ooContObj connectorContainer = null;
}
