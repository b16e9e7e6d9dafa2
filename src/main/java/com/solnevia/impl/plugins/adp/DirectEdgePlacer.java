/*
 * Places an edge immediately, inside the current transaction. It locks both connectors' edge
 * arrays, ties the edge to its two ends, clusters it into the edge container, and then records it
 * on each connector, the incoming side getting the opposite edge kind. The overload taking ids
 * first opens both objects for update and then follows the same path. Every failure leaves as a
 * StorageException, with lock and fetch details written to the debug log.
 */
package com.solnevia.impl.plugins.adp;

import com.solnevia.EdgeKind;
import com.solnevia.StorageException;
import com.solnevia.impl.ObjectivityConnector;
import com.solnevia.impl.ObjectivityEdge;
import com.solnevia.impl.ObjectivityUtilities;
import com.objy.db.DeadlockException;
import com.objy.db.FetchCompletedWithErrors;
import com.objy.db.LockNotGrantedException;
import com.objy.db.ObjectAlreadyPersistentException;
import com.objy.db.app.Session;
import com.objy.db.app.ooId;
import com.objy.db.app.ooObj;
import com.objy.db.iapp.FetchErrorInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectEdgePlacer implements EdgePlacer {

    private static final Logger logger = LoggerFactory.getLogger(DirectEdgePlacer.class);

    private ADPContainer _edgeContainer = null;
    private Session _session = null;

    /**
     * Constructor for edge placement
     */
    public DirectEdgePlacer(ADPContainer edgeContainer, Session session) {
        _edgeContainer = edgeContainer;
        _session = session;
    }

    @Override
    public void placeEdge(ObjectivityEdge newEdge, ObjectivityConnector outgoingSideConnector,
            ObjectivityConnector incomingSideConnector, short indexLevel, EdgeKind edgeKind) throws StorageException {
        try {
            // Both edge arrays are locked before the edge is initialized or stored, so a lock
            // failure stops before anything is placed.
            outgoingSideConnector.lockEdgeArray();
            incomingSideConnector.lockEdgeArray();
            // The edge learns its ends before clustering, so it is stored already knowing both
            // connectors.
            newEdge.initialize(outgoingSideConnector, incomingSideConnector);
            // Shares the worker's edge container proxy, so a full container here is replaced as
            // described in the container proxy.
            _edgeContainer.cluster(newEdge);
            outgoingSideConnector.connect(incomingSideConnector, newEdge, indexLevel, edgeKind);
            // Each side sees the edge from its own direction, so the incoming connector records
            // the opposite kind.
            incomingSideConnector.connect(outgoingSideConnector, newEdge, indexLevel, edgeKind.opposite());
        } catch (Exception e) {
            if (e instanceof DeadlockException) {
                logger.debug("Deadlock occurred in StoreEdge - {}", ((DeadlockException) e).getOID());
                throw StorageException.TRANSACTION_DEADLOCK(e);
            } else if (e instanceof LockNotGrantedException) {
                logger.debug("Lock not granted occurred in StoreEdge - {}", ((LockNotGrantedException) e).getOID());
                throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(e);
            } else if (e instanceof ObjectAlreadyPersistentException) {
                logger.debug("Already persistent occurred in StoreEdge - {}", e.getMessage());
                throw StorageException.ELEMENT_ALREADY_PERSISTENT(e);
            } else if (e instanceof FetchCompletedWithErrors) {
                logger.debug("FetchCompletedWithErrors occurred in StoreEdge - {}", e.getMessage());
                for (Object err : ((FetchCompletedWithErrors) e).errors()) {
                    logger.debug("Fetch error - {}", ((FetchErrorInfo) err).getErrorMessage());
                }
                throw StorageException.FETCH_ERROR(e);
            } else {
                logger.debug("General exception in StoreEdge - {}", e.getMessage());
                throw StorageException.TRANSACTION_GENERAL(e);
            }
        }
    }
    
    @Override
    public void placeEdge(ObjectivityEdge newEdge, long outgoingVertexOid,
            long incomingVertexOid, short indexLevel, EdgeKind edgeKind) throws StorageException {
        ooObj opened[];
        try {
            ooId oids[] = new ooId[] {
                    ObjectivityUtilities.getOidFromLong(outgoingVertexOid),
                    ObjectivityUtilities.getOidFromLong(incomingVertexOid) };
            // Both objects are opened in one call; index 0 is the outgoing side and index 1 the
            // incoming side.
            opened = ObjectivityUtilities.openObjectsForUpdate(_session, oids);
        } catch (Exception e) {
            // Only failures while opening are mapped here; there is no already-persistent or
            // fetch-error branch at this stage.
            if (e instanceof DeadlockException) {
                logger.debug("Deadlock occurred in StoreEdge - {}", ((DeadlockException) e).getOID());
                throw StorageException.TRANSACTION_DEADLOCK(e);
            } else if (e instanceof LockNotGrantedException) {
                logger.debug("Lock not granted occurred in StoreEdge - {}", ((LockNotGrantedException) e).getOID());
                throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(e);
            } else {
                logger.debug("General exception in StoreEdge - {}", e.getMessage());
                throw StorageException.TRANSACTION_GENERAL(e);
            }
        }
        // This call sits outside the try, so placement failures go through the connector
        // overload's own mapping and are not wrapped twice; the opened objects are cast straight
        // to connectors.
        placeEdge(newEdge, (ObjectivityConnector) opened[0], (ObjectivityConnector) opened[1], indexLevel, edgeKind);
    }
}
