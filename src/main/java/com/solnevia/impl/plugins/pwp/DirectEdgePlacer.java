/*
 * Persists an edge and links it between a source and target object through the native binding,
 * turning storage-layer failures into StorageException kinds. The connector overload reduces each
 * node to its persistor connection id and hands off to the id overload, which does all the work.
 * Within one call the order is fixed: lock both endpoints' edge arrays, persist the edge, then
 * connect it using the edge's own connection id.
 */
package com.solnevia.impl.plugins.pwp;

import com.solnevia.EdgeKind;
import com.solnevia.StorageException;
import com.solnevia.impl.EdgeStorageOption;
import com.solnevia.impl.ObjectivityConnector;
import com.solnevia.impl.ObjectivityEdge;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.util.ObjectivityContext;
import com.objy.db.DeadlockException;
import com.objy.db.FetchCompletedWithErrors;
import com.objy.db.LockNotGrantedException;
import com.objy.db.ObjectAlreadyPersistentException;
import com.objy.db.app.PlacementConditions;
import com.objy.db.iapp.FetchErrorInfo;

import java.util.Iterator;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to place edge objects into the topology directly
 */
public class DirectEdgePlacer implements EdgePlacer
{
	private static final Logger logger = LoggerFactory.getLogger(DirectEdgePlacer.class);
	private ObjectivityContext _objyContext = null;
	
	/**
	 * Constructs a new DirectEdgePlacer given an ObjectivityContext
	 * 
	 * @param objyContext
	 */
	public DirectEdgePlacer(ObjectivityContext objyContext)
	{
		_objyContext = objyContext;
	}
	
	public void placeEdge(ObjectivityEdge edge, ObjectivityConnector sourceNode, ObjectivityConnector targetNode,
			short slot, EdgeKind edgeKind, PlacementConditions pc) throws StorageException
	{
		// Only the ids travel on, so both connectors must already have persistors.
		placeEdge(edge, sourceNode.getPersistor().connectionId(), targetNode.getPersistor().connectionId(), slot, edgeKind, pc);
	}
	
	@SuppressWarnings({ "deprecation", "unchecked" })
	public void placeEdge(ObjectivityEdge edge, long ooSourceId, long ooTargetId, short slot, EdgeKind edgeKind, PlacementConditions pc) throws StorageException
	{
		try {
			// Locking comes before persist, so a deadlock or refused lock here is raised before
			// any edge object is written.
			_objyContext.getNativeBinding().lockEdgeArrays(ooSourceId, ooTargetId);
			
	        // A null placement conditions argument selects the no-argument persist; otherwise the
	        // given conditions steer where the edge is stored.
	        if (pc == null) {
	        	edge.persist();
	        }
	        else {
	    		edge.persist(pc);
	        }
	        // The edge's connection id exists only after persist, so this call must follow it; the
	        // kind is encoded to a short and the storage option is passed as the MULTI_VARRAY
	        // ordinal.
	        _objyContext.getNativeBinding().connectEdge(ooSourceId, ooTargetId, edge.getPersistor().connectionId(),
	    			slot, (short)ObjectivityUtilities.encodeEdgeKind(edgeKind), EdgeStorageOption.MULTI_VARRAY.ordinal());
		}
        catch (DeadlockException de) {
        	logger.debug("Deadlock occurred in StoreEdge - {}", de.getOID());
        	throw StorageException.TRANSACTION_DEADLOCK(de);
        }
        catch (LockNotGrantedException lockObj) {
        	logger.debug("Lock not granted occurred in StoreEdge - {}", lockObj.getOID());
        	throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(lockObj);
        }
        catch (ObjectAlreadyPersistentException alreadyPersistent) {
        	logger.debug("Already persistent occurred in StoreEdge - {}", alreadyPersistent.getMessage());
        	throw StorageException.ELEMENT_ALREADY_PERSISTENT(alreadyPersistent);
        }
        catch (FetchCompletedWithErrors fetchErrors) {
        	logger.debug("FetchCompletedWithErrors occurred in StoreEdge - {}", fetchErrors.getMessage());
        	// Each fetch error message is logged at debug level only, so the details appear only
        	// when debug logging is on.
        	Vector<FetchErrorInfo> errors = fetchErrors.errors();
        	Iterator<FetchErrorInfo> iter = errors.iterator();
        	while(iter.hasNext()) {
        		logger.debug("Fetch error - {}", iter.next().getErrorMessage());
        	}
        	throw StorageException.FETCH_ERROR(fetchErrors);
        }
        catch (Exception e) {
        	logger.debug("General exception in StoreEdge - {}", e.getMessage());
        	throw StorageException.TRANSACTION_GENERAL(e);
        }
	}
}
