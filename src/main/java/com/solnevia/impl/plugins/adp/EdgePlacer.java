/*
 * Declares how an edge gets placed, through two overloads that differ only in whether the forward
 * and backward connector endpoints are given as objects or as OIDs.
 */
package com.solnevia.impl.plugins.adp;

import com.solnevia.EdgeKind;
import com.solnevia.StorageException;
import com.solnevia.impl.ObjectivityConnector;
import com.solnevia.impl.ObjectivityEdge;

/**
 * The interface for isolating the details of actual edge placement
 * 
 *
 */
public interface EdgePlacer
{
    /**
     * Endpoints are passed as connector objects.
     */
    public void placeEdge(ObjectivityEdge edge, ObjectivityConnector forwardObjy, ObjectivityConnector backwardObjy, short jvmId, EdgeKind linkDirection) throws StorageException;

    /**
     * Endpoints are passed as raw long OIDs.
     */
    public void placeEdge(ObjectivityEdge edge, long forwardOID, long backwardOID, short jvmId, EdgeKind linkDirection) throws StorageException;
}
