package com.solnevia.impl.plugins.pwp.pipelining;

import com.solnevia.impl.DataGroups;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pwp.PlacementException;
import com.solnevia.impl.plugins.pwp.tasking.TaskExecutor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * To apply pipelining, the pipeline id must be determined from the objy container (aka database file)
 * the object is persisted to.  This class caches the pipeline ids so the information can be reused.
 */
public class ContainerPipelineCache 
{
    private static final Logger logger = LoggerFactory.getLogger(ContainerPipelineCache.class);
    /**
     * Keyed by database number. HashMap is not thread-safe, so every access goes through _rwl:
     * lookups under the read lock, changes under the write lock.
     */
    private final Map<Integer, DatabasePipelineRecord> _databaseRecords = new HashMap<>();
    private final ReentrantReadWriteLock _rwl = new ReentrantReadWriteLock();
    private final Lock _readLock = _rwl.readLock();
    private final Lock _writeLock = _rwl.writeLock();
    private TaskExecutor _executor = null;
    
    public ContainerPipelineCache(TaskExecutor executor) {
        _executor = executor;
    }
    
    /**
     * Finds the record for the target's database and asks it for the container's pipeline. A
     * missing record is first reloaded from the executor, then created; if neither yields one,
     * FAILED_UPDATING_PLACEMENT is thrown.
     */
    public long getPipelineIdForTargetId(long targetId) throws PlacementException {
        DatabasePipelineRecord dbRecord = null;
        long pipelineId = 0;
        final int databaseNumber = ObjectivityUtilities.getDatabaseNumberFromLong(targetId);
        final int containerId = ObjectivityUtilities.getContainerNumberFromLong(targetId);
        
        try {
            _readLock.lock();
            dbRecord = _databaseRecords.get(databaseNumber);
            if(dbRecord == null) 
            {
                logger.debug("DatabasePipelineRecord not found for database number {}", databaseNumber);
                
                // release the optimistic read lock, upgrade to write and confirm there's still no record
                try
                {
                    // A held read lock cannot be upgraded to write, so it is dropped first.
                    // Another thread may add the record in that gap, hence the second lookup.
                    _readLock.unlock();
                    _writeLock.lock();
                    dbRecord = _databaseRecords.get(databaseNumber);
                    if(dbRecord == null)
                    {
                        refreshPipelineRecordCache();
                        dbRecord = _databaseRecords.get(databaseNumber);
                        if(dbRecord == null)
                        {
                            // we need to create pipelines for this database.
                            dbRecord = _executor.initializePipelineForTarget(DataGroups.CONNECTOR, targetId);
                            if(dbRecord == null) {
                                // something failed, see if one has been created...
                                refreshPipelineRecordCache();
                                dbRecord = _databaseRecords.get(databaseNumber);
                                if(dbRecord == null)
                                {
                                    throw PlacementException.FAILED_UPDATING_PLACEMENT(new Exception("Unable to configure pipelining for the target [" + targetId + "]."));
                                }
                            }
                            else {
                                // Records found by a refresh are already in the map; only a newly
                                // created one must be added here.
                                _databaseRecords.put(databaseNumber, dbRecord);
                            }
                        }
                    }

                }
                finally {
                    // downgrade to read, unlock write
                    // this is important as the outer finally unlocks the read lock.
                    _readLock.lock();
                    // Taking the read lock while still holding write is a permitted downgrade.
                    _writeLock.unlock();
                }
            }
            
            // dbRecord is non-null here, since every path that finds no record throws.
            pipelineId = dbRecord.getPipelineIdForContainerNumber(containerId);
        } 
        finally {
            _readLock.unlock();
        }

        return pipelineId;
    }
    
    /**
     * Clears and reloads every record; callers must hold the write lock.
     */
    private void refreshPipelineRecordCache() throws PlacementException  
    {
        _databaseRecords.clear();
        for(DatabasePipelineRecord record : _executor.getDatabasePipelineRecords())
        {
            _databaseRecords.put(record.getDatabaseNumber(), record);
        }
    }
}
