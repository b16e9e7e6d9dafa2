/*
 * Persists a new edge and queues endpoint tasks for it on the shared pipeline client manager. The
 * two overloads differ only in whether the endpoints arrive as connectors or as raw vertex ids.
 * Each call persists the edge, initializes it with its endpoints, and derives the stored edge's
 * encoded class type and id. It then submits one task from origin to destination and, unless both
 * ends are the same vertex, a mirrored task. Tasks are submitted only after persist and initialize
 * succeed, so a failure there queues nothing. Database exceptions are logged at debug level and
 * rethrown as the matching StorageException.
 */
package com.solnevia.impl.plugins.pbp.pipelining;

import com.solnevia.EdgeKind;
import com.solnevia.StorageException;
import com.solnevia.impl.EdgeStorageOption;
import com.solnevia.impl.ObjectivityConnector;
import com.solnevia.impl.ObjectivityEdge;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pbp.EdgePlacer;
import com.objy.db.DeadlockException;
import com.objy.db.FetchCompletedWithErrors;
import com.objy.db.LockNotGrantedException;
import com.objy.db.ObjectAlreadyPersistentException;
import com.objy.db.app.PlacementConditions;
import com.objy.db.iapp.FetchErrorInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used when pipelined edges are to be placed. This
 * persists the placed edges and submits the endpoint
 * tasks to the pipeline manager.
 */
public class PipelineEdgePlacer implements EdgePlacer
{
	private static final Logger logger = LoggerFactory.getLogger(PipelineEdgePlacer.class);
	
	/**
	 * Receives every endpoint task this placer builds; it is set once by the constructor and
	 * shared by both overloads.
	 */
	private PipelineClientManager _pipelineManager = null;
	
	public PipelineEdgePlacer(PipelineClientManager pipelineManager)
	{
		this._pipelineManager = pipelineManager;
	}

	@Override
	public void placeEdge(ObjectivityEdge newEdge, ObjectivityConnector connectorVertexOrigin,
			ObjectivityConnector connectorVertexDestination, short type, 
			EdgeKind EdgeKind, EdgeStorageOption storageOption, PlacementConditions placementConditions) throws StorageException 
	{
        try {
        	
        	// Endpoint ids are read before anything is persisted, so a null connector fails here
        	// with the edge still unstored and surfaces as a general transaction error.
        	long vertexOriginId = connectorVertexOrigin.getId();
			long vertexDestinationId = connectorVertexDestination.getId();
			// Persist with the placement conditions when any are given.
			if(placementConditions == null) {
				newEdge.persist();
			} else {
				newEdge.persist(placementConditions);
			}
			newEdge.initialize(connectorVertexOrigin, connectorVertexDestination);
			// The encoded number of the stored edge's class travels alongside the caller's type
			// argument, and each task receives both.
			short eType = ObjectivityUtilities.encodeTypeNumber(ObjectivityUtilities.getTypeForObject(newEdge));
			long eId = ObjectivityUtilities.getIdForObject(newEdge);
			// The first task belongs to the origin vertex and uses the edge kind as given.
			EdgeEndpointTask rule = new EdgeEndpointTask(vertexOriginId, vertexDestinationId, eId, eType, 
					type, EdgeKind, storageOption);
			_pipelineManager.submitPipelineTask(rule);
			// A self-loop, say origin 7 and destination 7, gets a single task because both ends
			// are the same vertex.
			if (vertexOriginId != vertexDestinationId)
			{
				// The mirrored task swaps the ids and flips the kind with opposite(), so the
				// destination sees the same edge from its own side.
				EdgeEndpointTask rule2 = new EdgeEndpointTask(vertexDestinationId, vertexOriginId, eId, 
						eType, type, EdgeKind.opposite(), storageOption);
				_pipelineManager.submitPipelineTask(rule2);
			}
        } catch (DeadlockException e) {
        	// The lock handlers log the object id, while the other handlers log the exception
        	// message.
        	logger.debug("Deadlock occurred in placeEdge - {}", e.getOID());
        	throw StorageException.TRANSACTION_DEADLOCK(e);
		} catch (LockNotGrantedException e) {
        	logger.debug("Lock not granted occurred in placeEdge - {}", e.getOID());
        	throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(e);
		} catch (ObjectAlreadyPersistentException e) {
			logger.debug("Already persistent occurred in placeEdge - {}", e.getMessage());
			throw StorageException.ELEMENT_ALREADY_PERSISTENT(e);
		} catch (FetchCompletedWithErrors e) {
			logger.debug("FetchCompletedWithErrors occurred in placeEdge - {}", e.getMessage());
			// Each fetch error carried by the exception is logged on its own line before the
			// single FETCH_ERROR is thrown.
			for(final Object fetchError : e.errors()) {
				logger.debug("Fetch error - {}", ((FetchErrorInfo) fetchError).getErrorMessage());
			}
			throw StorageException.FETCH_ERROR(e);
		} catch (Exception e) {
			logger.debug("General exception in placeEdge - {}", e.getMessage());
			// Anything not caught above, runtime exceptions included, is rethrown as a general
			// transaction error.
			throw StorageException.TRANSACTION_GENERAL(e);
		}
	}

	@Override
	public void placeEdge(ObjectivityEdge newEdge, long vertexOriginId, 
			long vertexDestinationId, 
			short type, EdgeKind EdgeKind, EdgeStorageOption storageOption, PlacementConditions placementConditions) throws StorageException
	{
		try {

			// Persist with the placement conditions when any are given.
			if(placementConditions == null) {
				newEdge.persist();
			} else {
				newEdge.persist(placementConditions);
			}        
			// Here initialize receives the raw vertex ids rather than connectors; the remaining
			// steps match the connector overload.
			newEdge.initialize(vertexOriginId, vertexDestinationId);
			short eType = ObjectivityUtilities.encodeTypeNumber(ObjectivityUtilities.getTypeForObject(newEdge));
			long eId = ObjectivityUtilities.getIdForObject(newEdge);
			EdgeEndpointTask rule = new EdgeEndpointTask(vertexOriginId, vertexDestinationId, eId, eType, 
					type, EdgeKind, storageOption);
			_pipelineManager.submitPipelineTask(rule);
			if (vertexOriginId != vertexDestinationId)
			{
				EdgeEndpointTask rule2 = new EdgeEndpointTask(vertexDestinationId, vertexOriginId, eId, eType, 
						type, EdgeKind.opposite(), storageOption);
				_pipelineManager.submitPipelineTask(rule2);
			}
		} catch (DeadlockException e) {
			logger.debug("Deadlock occurred in placeEdge - {}", e.getOID());
			throw StorageException.TRANSACTION_DEADLOCK(e);
		} catch (LockNotGrantedException e) {
			logger.debug("Lock not granted occurred in placeEdge - {}", e.getOID());
			throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(e);
		} catch (ObjectAlreadyPersistentException e) {
			logger.debug("Already persistent occurred in placeEdge - {}", e.getMessage());
			throw StorageException.ELEMENT_ALREADY_PERSISTENT(e);
		} catch (FetchCompletedWithErrors e) {
			logger.debug("FetchCompletedWithErrors occurred in placeEdge - {}", e.getMessage());
			for(final Object fetchError : e.errors()) {
				logger.debug("Fetch error - {}", ((FetchErrorInfo) fetchError).getErrorMessage());
			}
			throw StorageException.FETCH_ERROR(e);
		} catch (Exception e) {
			logger.debug("General exception in placeEdge - {}", e.getMessage());
			throw StorageException.TRANSACTION_GENERAL(e);
		}
	}
}
