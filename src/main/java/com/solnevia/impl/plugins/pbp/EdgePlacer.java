/*
 * Contract for persisting a new edge and wiring it to its origin and terminus, given either the
 * connector objects or their connection ids, plus a security mask, kind, storage option and
 * optional placement conditions.
 */
package com.solnevia.impl.plugins.pbp;

import com.solnevia.EdgeKind;
import com.solnevia.StorageException;
import com.solnevia.impl.EdgeStorageOption;
import com.solnevia.impl.ObjectivityConnector;
import com.solnevia.impl.ObjectivityEdge;
import com.objy.db.app.PlacementConditions;

public interface EdgePlacer
{
    public void placeEdge(ObjectivityEdge edge, ObjectivityConnector origin, 
        ObjectivityConnector terminus, short securityMask, EdgeKind kind, 
        EdgeStorageOption storageOption, PlacementConditions conditions) throws StorageException;

    public void placeEdge(ObjectivityEdge edge, long originOid, long terminusOid, 
        short securityMask, EdgeKind kind, EdgeStorageOption storageOption, 
        PlacementConditions conditions) throws StorageException;

}
