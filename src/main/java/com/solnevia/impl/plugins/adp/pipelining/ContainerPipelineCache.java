package com.solnevia.impl.plugins.adp.pipelining;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.adp.PlacementException;
import com.solnevia.impl.plugins.adp.tasking.TaskExecutor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class caches information about the containers assigned to the pipelines
 * that comprise each database.
 */
public class ContainerPipelineCache
{
    /**
     * Logs each first-use miss at debug level, before the cache is refreshed.
     */
    private static final Logger logger = LoggerFactory.getLogger(ContainerPipelineCache.class);

    /**
     * Pipeline information cached by database number.  This allows us to associate any container with 
     * the appropriate pipeline ID very quickly.
     */
    private final Map<Integer, DatabasePipelineRecord> _databaseRecords = new HashMap<Integer, DatabasePipelineRecord>();
    /**
     * Guards _databaseRecords. Lookups share the read lock, and a miss reloads the map under the
     * write lock.
     */
    private final ReentrantReadWriteLock _rwl = new ReentrantReadWriteLock();
    private final Lock _readLock = _rwl.readLock();
    private final Lock _writeLock = _rwl.writeLock();
    private TaskExecutor _executor = null;

    /** Constructs a new container pipeline cache.
     * 
     * @param executor The executor used to load the database pipeline records.
     */
    public ContainerPipelineCache(TaskExecutor executor)
    {
        // The executor is used only on a cache miss, to reload every database record at once.
        _executor = executor;
    }

    /**
     * Returns the ID of the pipeline to which the container of the given target is assigned.
     * The pipeline information for the target's database is loaded on first use.
     * 
     * @param targetId The ID of the target.
     * 
     * @return A long representing the pipeline to which the container is assigned.
     * 
     * @throws PlacementException Throws this exception if there are any issues finding the 
     * container pipeline.
     */
    public long getPipelineIdForTargetId(long targetId) throws PlacementException
    {
        // The target ID holds both the database and container numbers. The database number picks
        // the record, and the container number picks the pipeline within it.
        int databaseNumber = ObjectivityUtilities.getDatabaseNumberFromLong(targetId);
        int containerNumber = ObjectivityUtilities.getContainerNumberFromLong(targetId);
        DatabasePipelineRecord record = null;
        
        try 
        {
            _readLock.lock();
            
            // See if we know about this database.
            record = _databaseRecords.get(databaseNumber);
            if (record == null)
            {
                logger.debug("DatabasePipelineRecord not found for database number {}", databaseNumber);
                
                // Since the record is not cached, we update using a write lock
                try 
                {
                    // ReentrantReadWriteLock cannot upgrade a read lock to a write lock. The read
                    // lock must be released first, or this thread would deadlock waiting on
                    // itself.
                    _readLock.unlock();
                    _writeLock.lock();
                    
                    // If for some reason the record was created during the gap between lock operations
                    // we use the found record.
                    record = _databaseRecords.get(databaseNumber);
                    // Another thread may have filled the map between the unlock and the lock
                    // above, so the lookup is repeated before doing the costly refresh.
                    if (record == null)
                    {
                        // This function will populate any database records and their pipeline information.
                        refreshPipelineRecordCache();
                        
                        // If the record is STILL not found, then the database was not one that had pipelining enabled.
                        // Keep track of this to avoid reloading the records in the future.
                        record = _databaseRecords.get(databaseNumber);
                        if (record == null)
                        {
                            // A null pipeline array marks the database as not pipelined. Later
                            // lookups then find this record and throw PIPELINING_NOT_ENABLED
                            // without reloading.
                            record = new DatabasePipelineRecord(databaseNumber, null);
                            _databaseRecords.put(databaseNumber, record);
                        }
                    }
                }
                finally 
                {
                    // Once the cache is populated, downgrade back to the read lock
                    // while grabbing the result.  After the method returns, 
                    // the read lock is released.
                    _readLock.lock();
                    // The read lock is taken before the write lock is released, so no writer can
                    // clear the map in between. The outer finally releases this reacquired read
                    // lock.
                    _writeLock.unlock();
                }
            }
                
            // Runs under the read lock, so a concurrent refresh cannot replace the map contents
            // mid-lookup.
            return record.getPipelineIdForContainerNumber(containerNumber);
        }
        finally 
        {
            // Always release the original read lock
            _readLock.unlock();
        }
    }
    
    /** Refreshes all of the Database and Pipeline information for the graph.
     * 
     */
    private void refreshPipelineRecordCache() throws PlacementException
    {
        // Must be called with the write lock held. Clearing also drops the "not pipelined"
        // entries, so those databases are checked again by the executor.
        _databaseRecords.clear();
        for (DatabasePipelineRecord dbRecord : _executor.getDatabasePipelineRecords())
        {
            // A later record with the same database number replaces an earlier one.
            _databaseRecords.put(dbRecord.getDatabaseNumber(), dbRecord);
        }
    }
}
