/*
 * Places a new edge in the edge container, then queues two endpoint tasks: one from source to
 * target, and one back with the opposite kind. Each task goes to the pipeline that serves its
 * first endpoint's container. Pipelines are reached through proxies kept in a map keyed by
 * pipeline id; a proxy is created on first use and reused after that, so a placer holds one proxy
 * per pipeline. The connector overload reads the pipeline id from the connector's storage
 * container, while the id overload asks a pipeline cache built on the shared executor. Both
 * overloads turn any failure into a StorageException kind.
 */
package com.solnevia.impl.plugins.adp.pipelining;

import com.solnevia.EdgeKind;
import com.solnevia.StorageException;
import com.solnevia.impl.ObjectivityConnector;
import com.solnevia.impl.ObjectivityEdge;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.adp.ADPContainer;
import com.solnevia.impl.plugins.adp.EdgePlacer;
import com.solnevia.impl.plugins.adp.PlacementException;
import com.solnevia.impl.plugins.adp.StorageContainer;
import com.solnevia.impl.plugins.adp.tasking.TaskExecutor;
import com.objy.db.DeadlockException;
import com.objy.db.FetchCompletedWithErrors;
import com.objy.db.LockNotGrantedException;
import com.objy.db.ObjectAlreadyPersistentException;
import com.objy.db.app.Session;
import com.objy.db.app.ooId;
import com.objy.db.iapp.FetchErrorInfo;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineEdgePlacer implements EdgePlacer {
    // Attributes
    private HashMap<Long, PipelineContainerProxy> _pipelineContainers = new HashMap<Long, PipelineContainerProxy>();
    private TaskExecutor _executor = null;
    private ContainerPipelineCache _pipelineCache = null;
    private ADPContainer _edgeContainer = null;
    private Session _session = null;

    // Logging
    private static final Logger logger = LoggerFactory.getLogger(PipelineEdgePlacer.class);

    public PipelineEdgePlacer(final TaskExecutor executor, final ADPContainer container, final Session session) {
        _executor = executor;
        _edgeContainer = container;
        _session = session;
        // The cache shares the placer's executor and is the only source of pipeline ids for the
        // overload that takes raw connector ids.
        _pipelineCache = new ContainerPipelineCache(_executor);
    }

    /**
     * Every cached proxy is told to invalidate its lock; the proxies stay in the map and are
     * handed out again by later placeEdge calls.
     */
    public void invalidateProxyLocks() {
        for(PipelineContainerProxy pProxy : _pipelineContainers.values()) {
            pProxy.invalidateLock();
        }
    }

    @Override
    public void placeEdge(final ObjectivityEdge edge, final ObjectivityConnector src, final ObjectivityConnector tgt, final short edgeClassNumber, final EdgeKind kind) throws StorageException {
        try { 
            // =============
            // Prepare edge
            // =============
            final long srcId = src.getId();
            final long tgtId = tgt.getId();
            // Both pipelines are resolved before the edge is touched, so a container without
            // pipelining fails before anything is clustered. If source and target share a
            // pipeline, both lookups return the same proxy.
            final PipelineContainerProxy srcContainer = getPipelineForConnector(src);
            final PipelineContainerProxy tgtContainer = getPipelineForConnector(tgt);

            // The edge is initialized from the connectors before clustering here, while the id
            // overload clusters first and initializes afterward.
            edge.initialize(src, tgt);
            this._edgeContainer.cluster(edge);

            // =================================
            // Offload edge processing to pipeline
            // =================================
            final ooId edgeId = edge.getOid(true);
            final short edgeTypeId = ObjectivityUtilities.encodeTypeNumber(edgeId.getTypeN());
            final long edgeOid = ObjectivityUtilities.getLongFromOid(edgeId);
            final EdgeEndpointTask outbound = new EdgeEndpointTask(srcId, tgtId, edgeOid, edgeTypeId, edgeClassNumber, kind);
            // The inbound task mirrors the outbound one, with endpoints swapped and kind reversed,
            // so each endpoint's pipeline records the same edge oid from its own side.
            final EdgeEndpointTask inbound = new EdgeEndpointTask(tgtId, srcId, edgeOid, edgeTypeId, edgeClassNumber, kind.opposite());

            srcContainer.cluster(outbound);
            tgtContainer.cluster(inbound);
     
        } catch(DeadlockException de) {
            logger.debug("Deadlock occurred in placeEdge - {}", de.getOID());
            throw StorageException.TRANSACTION_DEADLOCK(de);
        } catch(LockNotGrantedException nge) {
            logger.debug("Lock not granted occurred in placeEdge - {}", nge.getOID());
            throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(nge);
        } catch(ObjectAlreadyPersistentException oae) {
            logger.debug("Already persistent occurred in placeEdge - {}", oae.getMessage());
            throw StorageException.ELEMENT_ALREADY_PERSISTENT(oae);
        } catch(FetchCompletedWithErrors fce) {
            logger.debug("FetchCompletedWithErrors occurred in placeEdge - {}", fce.getMessage());
            // Each individual fetch error is logged before the whole failure is rethrown as
            // FETCH_ERROR.
            for(Object err : fce.errors()) {
                logger.debug("Fetch error - {}", ((FetchErrorInfo)err).getErrorMessage());
            }
            throw StorageException.FETCH_ERROR(fce);
        } catch(Exception e) {
            logger.debug("General exception in placeEdge - {}", e.getMessage());
            throw StorageException.TRANSACTION_GENERAL(e);
        }
    }

    @Override
    public void placeEdge(final ObjectivityEdge edge, final long src, final long tgt, final short edgeClassNumber, final EdgeKind kind) throws StorageException {
        try { 
            // =============
            // Prepare edge
            // =============
            final PipelineContainerProxy srcContainer = getPipelineForConnector(src);
            final PipelineContainerProxy tgtContainer = getPipelineForConnector(tgt);

            this._edgeContainer.cluster(edge);
            edge.initialize(src, tgt);

            // =================================
            // Offload edge processing to pipeline
            // =================================
            final ooId edgeId = edge.getOid(true);
            final short edgeTypeId = ObjectivityUtilities.encodeTypeNumber(edgeId.getTypeN());
            final long edgeOid = ObjectivityUtilities.getLongFromOid(edgeId);
            final EdgeEndpointTask outbound = new EdgeEndpointTask(src, tgt, edgeOid, edgeTypeId, edgeClassNumber, kind);
            final EdgeEndpointTask inbound = new EdgeEndpointTask(tgt, src, edgeOid, edgeTypeId, edgeClassNumber, kind.opposite());

            srcContainer.cluster(outbound);
            tgtContainer.cluster(inbound);
     
        } catch(DeadlockException de) {
            logger.debug("Deadlock occurred in placeEdge - {}", de.getOID());
            throw StorageException.TRANSACTION_DEADLOCK(de);
        } catch(LockNotGrantedException nge) {
            logger.debug("Lock not granted occurred in placeEdge - {}", nge.getOID());
            throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(nge);
        } catch(ObjectAlreadyPersistentException oae) {
            logger.debug("Already persistent occurred in placeEdge - {}", oae.getMessage());
            throw StorageException.ELEMENT_ALREADY_PERSISTENT(oae);
        } catch(FetchCompletedWithErrors fce) {
            logger.debug("FetchCompletedWithErrors occurred in placeEdge - {}", fce.getMessage());
            for(Object err : fce.errors()) {
                logger.debug("Fetch error - {}", ((FetchErrorInfo)err).getErrorMessage());
            }
            throw StorageException.FETCH_ERROR(fce);
        } catch(Exception e) {
            logger.debug("General exception in placeEdge - {}", e.getMessage());
            throw StorageException.TRANSACTION_GENERAL(e);
        }       
    }

    /**
     * Two-step lookup: the cache maps the connector id to a pipeline id, and that id maps to the
     * shared proxy.
     */
    private PipelineContainerProxy getPipelineForConnector(long target) throws PlacementException {
        final long plOid = this._pipelineCache.getPipelineIdForTargetId(target);
        return getProxyForPipelineId(plOid);
        
    }

    private PipelineContainerProxy getPipelineForConnector(ObjectivityConnector conn) throws PlacementException {
        final long pipelineOid = ((StorageContainer)conn.getContainer()).getPipelineOid();
        // A pipeline oid of 0 means the connector's container has no pipeline; the exception
        // carries the connector's database number.
        if(pipelineOid != 0L) {
            return getProxyForPipelineId(pipelineOid);
        } else {
            throw PlacementException.PIPELINING_NOT_ENABLED(conn.getOid(false).getDB());
        }
    }

    /**
     * Returns the stored proxy, or creates one bound to this placer's session and executor and
     * stores it. For example, two calls with the same id return one proxy, and only the first call
     * constructs it.
     */
    private PipelineContainerProxy getProxyForPipelineId(final long plId) {
        PipelineContainerProxy pipeline = null;
        Long plOid = null;

        plOid = new Long(plId);

        if((pipeline = this._pipelineContainers.get(plOid)) == null) {
            pipeline = new PipelineContainerProxy(plOid, this._session, this._executor);
            this._pipelineContainers.put(plOid, pipeline);
        }
        return pipeline;
    }
}
