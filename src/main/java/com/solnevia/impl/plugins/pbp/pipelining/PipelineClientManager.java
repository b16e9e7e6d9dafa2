package com.solnevia.impl.plugins.pbp.pipelining;

import com.google.common.hash.Hashing;
import com.solnevia.InvalidOperationException;
import com.solnevia.StorageException;
import com.solnevia.TaskManager;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pbp.PlacementException;
import com.solnevia.impl.plugins.pbp.TaskProcessor;
import com.solnevia.impl.plugins.pbp.persistent.PersistentPipeline;
import com.solnevia.impl.plugins.pbp.pipelining.tasks.BackwardsTripleTask;
import com.solnevia.impl.plugins.pbp.pipelining.tasks.EdgeTripleTask;
import com.solnevia.impl.plugins.pbp.pipelining.tasks.RepresentClass;
import com.solnevia.impl.plugins.pbp.pipelining.tasks.RepresentSingleTask;
import com.solnevia.impl.plugins.pbp.pipelining.tasks.RepresentTripleTask;
import com.solnevia.impl.plugins.pbp.pipelining.tasks.TargetElementUpdater;
import com.solnevia.impl.plugins.pbp.pipelining.tasks.TaskUtils;
import com.solnevia.impl.plugins.pbp.tasking.TaskExecutor;
import com.solnevia.impl.schema.SchemaManager;
import com.solnevia.tasking.CustomTask;
import com.solnevia.tasking.EdgeRepresentation;
import com.solnevia.tasking.VertexRepresentation;
import com.objy.db.DeadlockException;
import com.objy.db.FetchCompletedWithErrors;
import com.objy.db.LockNotGrantedException;
import com.objy.db.ObjectAlreadyPersistentException;
import com.objy.db.app.PlacementConditions;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic implementation class for the client-side of a task placement system.
 * 
 * This class manages routing tasks to pipelines in a pipeline-based placement protocol.
 */
public class PipelineClientManager extends TaskProcessor {

	private static final Logger logger = LoggerFactory.getLogger(PipelineClientManager.class);
	
	/**
	 * Lookups add this suffix to a task's group name, while the map is filled under
	 * record.getGroup(). Record groups therefore must already carry "-PL" for lookups to match.
	 */
	private static final String PIPELINE_EXTENSION = "-PL";
	private TaskExecutor _executor = null;
	
	/**
	 * Both maps are caches that refreshPipelineRecordCache clears and rebuilds together. They are
	 * not synchronized.
	 */
	private final Map<Integer,DatabasePipelineRecord> _databaseRecords 			= new HashMap<Integer,DatabasePipelineRecord>();
	private final Map<String,PipelineCache> _pipelinesByGroup 					= new HashMap<String,PipelineCache>();
	/**
	 * 0 means the type id has not been looked up yet.
	 */
	private long _pipelineTypeId = 0L;
	
	
	/**
	 * Creates a placement manager for the pipeline strategy
	 * @param executor The executor instance to which the transaction management will be delegated.
	 */
	public PipelineClientManager(TaskExecutor executor) {
		_executor = executor;
	}
	
	/**
	 * Generic task submission to a target.
	 * 
	 * This is the central routing mechanism for the client to determine where the task should be
	 * submitted and persists it in that target's pipeline.
	 * 
	 * @param task CustomTask instance
	 * @throws PlacementException 
	 */
	@Override
	public void submitTask(CustomTask task) {
		// A CustomTask that is not a PipelineTask fails here with ClassCastException.
		submitPipelineTask((PipelineTask) task);
	}

	/**
	 * Issues a task to represent a single element to a target. 
	 * 
	 * This method is used to either create an new element or update an existing element targets.
	 */
	@Override
	public void represent(VertexRepresentation rep) {
		if (rep == null) {
			throw new IllegalArgumentException("The vertex representation cannot be null.");
		} else if (TaskUtils.targetHasPrimaryId(rep)) {
			submitTask(new TargetElementUpdater(rep, TaskManager.TargetGroup.VERTEX));
		} else {
			validateClass(rep);
			submitTask(new RepresentSingleTask(rep));
		}
	}
	
	/**
	 * Issues a task to represent a "classic" triple of vertex-edge-vertex.
	 * 
	 * Depending on what elements cause the three-way tie, this task could be any of a number of
	 * other special tasks to handle that specific binding.
	 * 
	 */
	@Override
	public void represent(VertexRepresentation vertex1, EdgeRepresentation edge1,
			VertexRepresentation vertex2) {
		// Existing elements get an update task only when they carry updates. New elements are
		// validated and created. Update tasks can be submitted before a later validateClass call
		// throws, and those tasks are not withdrawn.
		if (vertex1 == null || edge1 == null || vertex2 == null) {
			throw new IllegalArgumentException("The data representations cannot be null.");
		} else if (TaskUtils.targetHasPrimaryId(vertex1)
				&& TaskUtils.targetHasPrimaryId(edge1)
				&& TaskUtils.targetHasPrimaryId(vertex2)) {
			//What to do if they all exist
			if (TaskUtils.targetHasUpdate(vertex1)) {
				submitTask(new TargetElementUpdater(vertex1, TaskManager.TargetGroup.VERTEX));
			}
			if (TaskUtils.targetHasUpdate(edge1)) {
				submitTask(new TargetElementUpdater(edge1, TaskManager.TargetGroup.EDGE));
			}
			if (TaskUtils.targetHasUpdate(vertex2)) {
				submitTask(new TargetElementUpdater(vertex2, TaskManager.TargetGroup.VERTEX));
			}
		} else if (TaskUtils.targetHasPrimaryId(vertex1)
				&& TaskUtils.targetHasPrimaryId(vertex2)) {
			//No edge yet to be placed.
			if (TaskUtils.targetHasUpdate(vertex1)) {
				submitTask(new TargetElementUpdater(vertex1, TaskManager.TargetGroup.VERTEX));
			}
			if (TaskUtils.targetHasUpdate(vertex2)) {
				submitTask(new TargetElementUpdater(vertex2, TaskManager.TargetGroup.VERTEX));
			}
			validateClass(edge1);
			submitTask(new EdgeTripleTask(vertex1,edge1,vertex2));
		} else if (TaskUtils.targetHasPrimaryId(vertex1)) {
			//Case of a starting vertex being present
			if (TaskUtils.targetHasUpdate(vertex1)) {
				submitTask(new TargetElementUpdater(vertex1, TaskManager.TargetGroup.VERTEX));
			}
			if (TaskUtils.targetHasPrimaryId(edge1)) {
				//Edge exists too, only the end vertex is new
				if (TaskUtils.targetHasUpdate(edge1)) {
					submitTask(new TargetElementUpdater(edge1, TaskManager.TargetGroup.EDGE));
				}
				validateClass(vertex2);
				submitTask(new RepresentSingleTask(vertex2));
			} else {
				//End vertex and edge.
				validateClass(edge1);
				validateClass(vertex2);
				// The new end vertex goes first and the existing start vertex third. The flag is
				// true here and false in the mirrored case below, where the argument order is the
				// same.
				submitTask(new BackwardsTripleTask(vertex2, edge1, vertex1, true));
			}
		} else if (TaskUtils.targetHasPrimaryId(vertex2)) {
			//Case of starting with an existing end vertex
			if (TaskUtils.targetHasUpdate(vertex2)) {
				submitTask(new TargetElementUpdater(vertex2, TaskManager.TargetGroup.VERTEX));
			}
			if (TaskUtils.targetHasPrimaryId(edge1)) {
				//Edge exists too, only the start vertex is new
				if (TaskUtils.targetHasUpdate(edge1)) {
					submitTask(new TargetElementUpdater(edge1, TaskManager.TargetGroup.EDGE));
				}
				validateClass(vertex1);
				submitTask(new RepresentSingleTask(vertex1));
			} else {
				//Start vertex and edge.
				validateClass(vertex1);
				validateClass(edge1);
				// Here the new start vertex goes first and the existing end vertex third.
				submitTask(new BackwardsTripleTask(vertex1, edge1, vertex2, false));
			}
		} else if (TaskUtils.targetHasPrimaryId(edge1)) {
			//Case of existing edge but new vertices
			if (TaskUtils.targetHasUpdate(edge1)) {
				submitTask(new TargetElementUpdater(edge1, TaskManager.TargetGroup.EDGE));
			}
			validateClass(vertex1);
			validateClass(vertex2);
			// The edge already exists, so each vertex is created on its own task and no task here
			// ties them to the edge.
			submitTask(new RepresentSingleTask(vertex1));
			submitTask(new RepresentSingleTask(vertex2));
		} else {
			//Nothing exists case
			validateClass(vertex1);
			validateClass(edge1);
			validateClass(vertex2);
			submitTask(new RepresentTripleTask(vertex1,edge1,vertex2));
		}
	}
	
	@Override
	protected void validateClass(RepresentClass rep) {
		// Transient targets are rejected before the superclass checks run.
		if (TaskUtils.getTransientTarget(rep) != null) {
			throw new InvalidOperationException("Unable to process a task with a transient element [" + rep + "].");
		}
		super.validateClass(rep);
	}
	
	/**
	 * Places a pipeline task in the write queue for a specific pipeline.
	 * @param task PipelineTask instance.
	 * @throws PlacementException 
	 */
	protected void submitPipelineTask(PipelineTask task) throws PlacementException {
		if (task == null) {
			throw new PlacementException("The placement system is unable to process a 'null' task.");
		}
		
		long pipelineId = 0;
		// A target id of 0 means the task has no target. Such tasks are hashed onto one of their
		// group's pipelines.
		if (task.getTargetId()!= 0) {
			pipelineId = getPipelineIdForTarget(task.getTargetId(),task.getTargetGroup().getGroupName());
		} else {
			pipelineId = getPipelineIdForTargetlessTask(task);
		}
		try {
			//Submit for persistence to the appointed pipeline
	       	task.persist(new PlacementConditions(null, ObjectivityUtilities.getOidFromLong(pipelineId), getPipelineTypeId()));
			
		} catch (DeadlockException de) {
			logger.info("Deadlock occurred in submitTask - {}", de.getOID());
			logger.info(ObjectivityUtilities.formatObjyRuntimeException(de));
			throw StorageException.TRANSACTION_DEADLOCK(de);
		} catch (LockNotGrantedException lnge) {
			logger.info("Lock not granted occurred in submitTask - {}", lnge.getOID());
			logger.info(ObjectivityUtilities.formatObjyRuntimeException(lnge));
			throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(lnge);
		} catch (ObjectAlreadyPersistentException oape) {
			logger.info("Already persistent occurred in submitTask - {}", oape.getMessage());
			logger.info(ObjectivityUtilities.formatObjyRuntimeException(oape));
			throw StorageException.ELEMENT_ALREADY_PERSISTENT(oape);
		} catch (FetchCompletedWithErrors fcwe) {
			logger.info("FetchCompletedWithErrors occurred in submitTask - {}", fcwe.getMessage());
			logger.info(ObjectivityUtilities.formatObjyRuntimeException(fcwe));
			throw StorageException.FETCH_ERROR(fcwe);
		} catch (Exception e) {
			logger.debug("General exception in submitTask - {}", e.getMessage());
			throw StorageException.TRANSACTION_GENERAL(e);
		}
	}
	
	private long getPipelineTypeId() {
		// The id is cached; if the lookup itself returns 0, it is repeated on every call.
		if (_pipelineTypeId == 0L) {
			//Only looked up once
			_pipelineTypeId = SchemaManager.getTypeIdForClassName(PersistentPipeline.class.getName());
		}
		return _pipelineTypeId;
	}
	
	private long getPipelineIdForTarget(long targetId, String group) throws PlacementException {

		// The database number selects the record, and the container number selects the pipeline
		// within it.
		int databaseNum = ObjectivityUtilities.getDatabaseNumberFromLong(targetId);
        int containerNum = ObjectivityUtilities.getContainerNumberFromLong(targetId);
        DatabasePipelineRecord record = _databaseRecords.get(databaseNum);
        if (record == null) {
        	//Miss on the cache. Go get it then.
        	logger.debug("DatabasePipelineRecord not found for database number {}", databaseNum);
        	// Lookup order: cache, then a full refresh, then ask the executor to initialize, then
        	// one more refresh if that returned nothing.
        	refreshPipelineRecordCache();
        	
        	record = _databaseRecords.get(databaseNum);
        	if (record == null) {
        		//Not in storage, go ask the server
        		record = _executor.initializePipelineForTarget(group,targetId);
        		if (record == null) {
        			//Fallback, go see.
        			refreshPipelineRecordCache();
        			record = _databaseRecords.get(databaseNum);
        			if (record == null) {
        				throw PlacementException.PIPELINE_INITIALIZATION_ERROR_FOR_GROUP(group);
        			}
        		} else {
        			//Add it back to the cache. Don't have to do a full refresh now.
        			_databaseRecords.put(databaseNum, record);
        		}
        	}
        }
        return record.getPipelineIdForContainerNumber(containerNum);
	}
	
	private long getPipelineIdForTargetlessTask(PipelineTask task) throws PlacementException {
		//If task doesn't have a target (create some, create all, edge create maybe)
		//Hash it to a pipeline
		String taskGroup = task.getTargetGroup().getGroupName();
        PipelineCache cache = _pipelinesByGroup.get(taskGroup + PIPELINE_EXTENSION);
        if (cache == null) {
        	logger.debug("Database Pipeline Ids not found for group {}", taskGroup);
        	//Not found on the first go round
        	refreshPipelineRecordCache();
        	cache = _pipelinesByGroup.get(taskGroup + PIPELINE_EXTENSION);
        	if (cache == null) {
        		//Not in storage, go ask the server
        		_executor.initializePipelinesForTargetGroup(taskGroup);
        		//Fallback, go see.
    			refreshPipelineRecordCache();
    			cache = _pipelinesByGroup.get(taskGroup + PIPELINE_EXTENSION);
    			// A group still missing after initialization raises PlacementException.
    			if (cache == null) {
    				//This is bad.
    				throw PlacementException.PIPELINE_INITIALIZATION_ERROR_FOR_GROUP(taskGroup);
    			}
        	}
        }
		
		// Math.abs(Integer.MIN_VALUE) stays -2147483648, but getPipelineId rehashes the key, so a
		// negative value still routes normally.
		return cache.getPipelineId(Math.abs(task.hashCode()));
	}
	
	/**
	 * Refreshes the pipeline locations by asking the executor to refresh the pipeline storage
	 * for the specified target group.
	 * 
	 * @param group The name of the target group to update.
	 * @return Collection of pipeline IDs that have been added or changed
	 */
	public Collection<Long> refreshPipelineLocationsForTargetGroup(String group) throws PlacementException {
		//Get the current pipeline locations
		refreshPipelineRecordCache();
		// Snapshot taken before the executor changes storage, so the old state can be compared
		// with the new one.
		PipelineCache cache = _pipelinesByGroup.get(group + PIPELINE_EXTENSION);
		
		//Tell the servers to make new ones
		_executor.refreshPipelineStorageForTargetGroup(group);
		refreshPipelineRecordCache();
		PipelineCache newCache = _pipelinesByGroup.get(group + PIPELINE_EXTENSION);
		
		// No previous cache means every pipeline in the new cache counts as added.
		if (cache == null) {
			//This is a creation of pipeline storage location, just return the new ones
			return newCache.getValues();
		}
		
		//Update has occurred, returned the new ones
		return cache.getDifferenceWith(newCache);
	}
	
	private void refreshPipelineRecordCache() throws PlacementException {
        // Both maps are emptied first. If getDatabasePipelineRecords throws, they stay empty and
        // the next lookup refreshes again.
        _databaseRecords.clear();
        _pipelinesByGroup.clear();
        for (DatabasePipelineRecord record : _executor.getDatabasePipelineRecords()) {
        	_databaseRecords.put(record.getDatabaseNumber(), record);
        	// Records of the same group share one ring, and each record adds its pipeline ids to
        	// it.
        	PipelineCache cache = _pipelinesByGroup.get(record.getGroup());
        	if (cache == null) {
        		// Guava's asInt takes the first four bytes of the MD5 digest as the ring position.
        		cache = new PipelineCache(Hashing.md5());
        		_pipelinesByGroup.put(record.getGroup(), cache);
        	}
        	cache.add(record.getPipelineIds());
        }
    }
}
