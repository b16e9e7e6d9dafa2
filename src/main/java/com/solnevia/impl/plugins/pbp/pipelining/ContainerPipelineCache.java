/*
 * Maps a target's long id to a pipeline id by caching one DatabasePipelineRecord per database
 * number, taken from the id, and letting that record pick the pipeline for the container number.
 * Lookups share a read lock. A miss switches to the write lock, reloads every record from the
 * TaskExecutor, and asks the executor to set up pipelining for the target only if the database is
 * still missing. The map is only read or changed while one of the two locks is held.
 */
package com.solnevia.impl.plugins.pbp.pipelining;

import com.solnevia.impl.DataGroups;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pbp.PlacementException;
import com.solnevia.impl.plugins.pbp.tasking.TaskExecutor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContainerPipelineCache {

	private static final Logger logger = LoggerFactory.getLogger(ContainerPipelineCache.class);

	/**
	 * Keyed by database number; filled only by refreshPipelineRecordCache or by a record returned
	 * from initializePipelineForTarget.
	 */
	private final Map<Integer, DatabasePipelineRecord> _databaseRecords = new HashMap<>();
	private final ReentrantReadWriteLock _rwl = new ReentrantReadWriteLock();
	private final Lock _readLock = _rwl.readLock();
	private final Lock _writeLock = _rwl.writeLock();
	private TaskExecutor _executor = null;
	
	public ContainerPipelineCache(TaskExecutor executor) {
		_executor = executor;
	}

	public long getPipelineIdForTargetId(long id) throws PlacementException {
		int databaseNumber = ObjectivityUtilities.getDatabaseNumberFromLong(id);
		int containerNumber = ObjectivityUtilities.getContainerNumberFromLong(id);
		
		try {
			_readLock.lock();
			
			DatabasePipelineRecord dbRecord = _databaseRecords.get(databaseNumber);
			
			if (dbRecord == null) {
				logger.debug("DatabasePipelineRecord not found for database number {}", databaseNumber);

				try {
					// A read lock cannot be upgraded to the write lock, so it is released first;
					// another thread may fill the map in that gap, which is why the map is checked
					// again below.
					_readLock.unlock();
					_writeLock.lock();
					
					if ((dbRecord = _databaseRecords.get(databaseNumber)) == null) {
						// The refresh clears the map and reloads it from the executor, so records
						// for other databases are refreshed too, not just the missing one.
						this.refreshPipelineRecordCache();
						
						// We check cache again, because another task 
						// may have populated the value
						if ((dbRecord = _databaseRecords.get(databaseNumber)) == null) {
							dbRecord = _executor.initializePipelineForTarget(DataGroups.CONNECTOR, id);
							
							if (dbRecord == null) {
								this.refreshPipelineRecordCache();
								
								// We check cache once more, because another cache refresh may 
								// have populated the record by this point.
								if ((dbRecord = _databaseRecords.get(databaseNumber)) == null) {
									throw PlacementException.FAILED_UPDATING_PLACEMENT(new Exception(
											"Unable to configure pipelining for the target [" + id + "]."));
								}
							} else {
								// A record returned by the executor is cached directly, with no
								// further reload.
								_databaseRecords.put(databaseNumber, dbRecord);
							}
						}
					}
				} finally {
					// Downgrade: take the read lock back while still
					// holding the write lock, then release the write lock.
					_readLock.lock();

					_writeLock.unlock();
				}
			}
			
			return dbRecord.getPipelineIdForContainerNumber(containerNumber);
		} finally {
			_readLock.unlock();
		}
	}
	
	private void refreshPipelineRecordCache() throws PlacementException {
		_databaseRecords.clear();
		for (DatabasePipelineRecord info : _executor.getDatabasePipelineRecords()) {
			_databaseRecords.put(info.getDatabaseNumber(), info);
		}
	}

}
