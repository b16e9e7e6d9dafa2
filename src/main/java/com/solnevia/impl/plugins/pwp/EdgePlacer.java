package com.solnevia.impl.plugins.pwp;

import com.solnevia.EdgeKind;
import com.solnevia.StorageException;
import com.solnevia.impl.ObjectivityConnector;
import com.solnevia.impl.ObjectivityEdge;
import com.objy.db.app.PlacementConditions;

/**
 * Interface defining the contract for placing an edge within an Objectivity database
 */
public interface EdgePlacer
{
	/**
	 * Method used to place an edge in the context of the edge placer
	 * 
	 * @param edge
	 * @param sourceNode
	 * @param targetNode
	 * @param slot
	 * @param edgeKind
	 * @param pc
	 * 
	 * @throws StorageException
	 */
	public void placeEdge(ObjectivityEdge edge, ObjectivityConnector sourceNode, ObjectivityConnector targetNode,
			short slot, EdgeKind edgeKind, PlacementConditions pc) throws StorageException;
	
	/**
	 * Method used to place an edge given the connection ids of its source and target
	 * 
	 * @param edge
	 * @param ooSourceId
	 * @param ooTargetId
	 * @param slot
	 * @param edgeKind
	 * @param pc
	 * 
	 * @throws StorageException
	 */
	public void placeEdge(ObjectivityEdge edge, long ooSourceId, long ooTargetId, short slot, EdgeKind edgeKind,
			PlacementConditions pc) throws StorageException;
}
