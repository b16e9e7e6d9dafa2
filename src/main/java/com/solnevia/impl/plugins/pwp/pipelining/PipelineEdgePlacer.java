package com.solnevia.impl.plugins.pwp.pipelining;

import com.solnevia.EdgeKind;
import com.solnevia.StorageException;
import com.solnevia.impl.ObjectivityConnector;
import com.solnevia.impl.ObjectivityEdge;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pwp.EdgePlacer;
import com.solnevia.impl.plugins.pwp.PlacementException;
import com.solnevia.impl.plugins.pwp.tasking.TaskExecutor;
import com.solnevia.impl.util.ObjectivityContext;
import com.objy.db.DeadlockException;
import com.objy.db.FetchCompletedWithErrors;
import com.objy.db.LockNotGrantedException;
import com.objy.db.ObjectAlreadyPersistentException;
import com.objy.db.app.PlacementConditions;
import com.objy.db.iapp.FetchErrorInfo;

import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Not thread safe: this class must not be used by more than one thread at once.</p>
 */
public class PipelineEdgePlacer  implements EdgePlacer {
	
	private static final Logger logger = LoggerFactory.getLogger(PipelineEdgePlacer.class);
	/**
	 * One proxy per pipeline id, created on first use and kept for the life of this placer;
	 * entries are never removed.
	 */
	private HashMap<Long,PipelineContainerProxy> _pipelineContainers;
	private ContainerPipelineCache _pipelineCache;
	private TaskExecutor _executor;
	private ObjectivityContext _objyContext;
	
	public PipelineEdgePlacer(TaskExecutor executor, ObjectivityContext objyContext){
		_pipelineContainers = new HashMap<Long,PipelineContainerProxy>();
		_pipelineCache = null;
		_executor = null;
		_objyContext = null;
		
		_executor = executor;
		_objyContext = objyContext;
		_pipelineCache = new ContainerPipelineCache(_executor);
	}
		
	/**
	 * Marks the lock of every proxy created so far as invalid; the proxies stay in the map and are
	 * reused by later placements.
	 */
	public void invalidateProxyLocks()
	{
		Iterator<PipelineContainerProxy> it = _pipelineContainers.values().iterator();
		while(it.hasNext()){
			(it.next()).invalidateLock();
		}
	}

	/***
	 * Place an edge (link) between two objects, as activation dbs, and cluster appropriately to pipelines containing the connectors
	 * 
	 * @throws StorageException
	 */
	public void placeEdge(ObjectivityEdge link, ObjectivityConnector source,
			ObjectivityConnector target, short order, EdgeKind kind,
			PlacementConditions conditions) throws StorageException {
		
		try {
			
			long sourceId = source.getId();
			long targetId = target.getId();
			
			// get pipeline containers
			PipelineContainerProxy pipeForSource = getPipelineForConnector(source);
			PipelineContainerProxy pipeForTarget = getPipelineForConnector(target);
			
			// persist the edge
			if( conditions == null )
				link.persist();
			else
				link.persist(conditions);
			link.initialize(source, target);
			
			// create edge ends within the activation system
			short linkTypeId = ObjectivityUtilities.encodeTypeNumber(ObjectivityUtilities.getTypeForObject(link));
			long edgeId = ObjectivityUtilities.getIdForObject(link);
			// One task per end of the edge: the source end keeps the given kind, and the target
			// end swaps the ids and uses kind.opposite(). Both share the edge id and type number.
			EdgeEndpointTask otw = new EdgeEndpointTask(sourceId, targetId, edgeId, linkTypeId, order, kind);
			EdgeEndpointTask wto = new EdgeEndpointTask(targetId, sourceId, edgeId, linkTypeId, order, kind.opposite());
			
			// add tasks to pipelines
			pipeForSource.cluster(otw);
			pipeForTarget.cluster(wto);
		} catch (DeadlockException de) {
			logger.debug("Deadlock occurred in placeEdge - {}", de.getOID());
			throw StorageException.TRANSACTION_DEADLOCK(de);
		} catch (LockNotGrantedException le) {
			logger.debug("Lock not granted occurred in placeEdge - {}", le.getOID());
			throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(le);
		} catch (ObjectAlreadyPersistentException ape) {
			logger.debug("Already persistent occurred in placeEdge - {}", ape.getMessage());
			throw StorageException.ELEMENT_ALREADY_PERSISTENT(ape);
		} catch(FetchCompletedWithErrors fex) {
			logger.debug("FetchCompletedWithErrors occurred in placeEdge - {}", fex.getMessage());
			// errors() yields untyped elements, each expected to be a FetchErrorInfo.
			for(Object err : fex.errors()){
				logger.debug("Fetch error - {}", ((FetchErrorInfo)err).getErrorMessage());
			}
			throw StorageException.FETCH_ERROR(fex);
		} catch (Exception e) {
			logger.debug("General exception in placeEdge - {}", e.getMessage());
			throw StorageException.TRANSACTION_GENERAL(e);
		}		
	}

	/***
	 * Place an edge (link) between two objects, as activation db ids, looks up pipelines associated with the two ids and clusters appropriately
	 * 
	 * @throws StorageException
	 */
	public void placeEdge(ObjectivityEdge link, long sourceId, long targetId, short order, EdgeKind kind, PlacementConditions conditions) throws StorageException
	{
		try {
			// get pipeline containers
			PipelineContainerProxy pipeForSource = getPipelineForConnector(sourceId);
			PipelineContainerProxy pipeForTarget = getPipelineForConnector(targetId);
			
			// persist the edge
			if( conditions == null )
				link.persist();
			else
				link.persist(conditions);
			link.initialize(sourceId, targetId);
			
			// create edge ends within the activation system
			short linkTypeId = ObjectivityUtilities.encodeTypeNumber(ObjectivityUtilities.getTypeForObject(link));
			long edgeId = ObjectivityUtilities.getIdForObject(link);
			EdgeEndpointTask otw = new EdgeEndpointTask(sourceId, targetId, edgeId, linkTypeId, order, kind);
			EdgeEndpointTask wto = new EdgeEndpointTask(targetId, sourceId, edgeId, linkTypeId, order, kind.opposite());
			
			// add tasks to pipelines
			pipeForSource.cluster(otw);
			pipeForTarget.cluster(wto);
		} catch (DeadlockException de) {
			logger.debug("Deadlock occurred in placeEdge - {}", de.getOID());
			throw StorageException.TRANSACTION_DEADLOCK(de);
		} catch (LockNotGrantedException le) {
			logger.debug("Lock not granted occurred in placeEdge - {}", le.getOID());
			throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(le);
		} catch (ObjectAlreadyPersistentException ape) {
			logger.debug("Already persistent occurred in placeEdge - {}", ape.getMessage());
			throw StorageException.ELEMENT_ALREADY_PERSISTENT(ape);
		} catch(FetchCompletedWithErrors fex) {
			logger.debug("FetchCompletedWithErrors occurred in placeEdge - {}", fex.getMessage());
			for(Object err : fex.errors()){
				logger.debug("Fetch error - {}", ((FetchErrorInfo)err).getErrorMessage());
			}
			throw StorageException.FETCH_ERROR(fex);
		} catch (Exception e) {
			logger.debug("General exception in placeEdge - {}", e.getMessage());
			throw StorageException.TRANSACTION_GENERAL(e);
		}		
	}
	
	/***
	 * Looks up pipeline id and then a proxy to a pipeline container for a given activation object id
	 * @param targetId
	 * @return
	 * @throws PlacementException
	 */
	private PipelineContainerProxy getPipelineForConnector(long targetId) throws PlacementException
	{
		// Works for either end of an edge; the parameter name does not limit it to targets.
		long pipelineId = _pipelineCache.getPipelineIdForTargetId(targetId);
		return getProxyForPipelineId(pipelineId);
	}

	/***
	 * Looks up pipeline id and then a proxy to a pipeline container for a given connector
	 * @param connector
	 * @return
	 * @throws PlacementException
	 */
	private PipelineContainerProxy getPipelineForConnector(ObjectivityConnector connector) throws PlacementException
	{
		return getPipelineForConnector(ObjectivityUtilities.getIdForObject(connector));
	}
	
	/***
	 * Checks if proxy already exists in _pipelineContainers and returns if found. Creates and inserts into _pipelineContainers proxy if not found
	 * @param pipelineId
	 * @return a PipelineContainerProxy
	 */
	private PipelineContainerProxy getProxyForPipelineId(long pipelineId)
	{
		PipelineContainerProxy proxy = null;
		Long pid = new Long(pipelineId);
		// A lookup followed by a put on a miss; with no synchronization, this relies on
		// single-threaded use.
		proxy = _pipelineContainers.get(pid);
		if( proxy == null ){
			// The proxy is given the session that is current when the proxy is first created for
			// this pipeline.
			proxy = new PipelineContainerProxy(pid, _objyContext.getSession(), _executor);
			_pipelineContainers.put(pid, proxy);
		}
		return proxy;
	}
}
