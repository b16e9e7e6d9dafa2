package com.solnevia.impl.plugins.adp.pipelining;

import com.solnevia.impl.plugins.adp.PlacementException;
import com.solnevia.impl.plugins.adp.persistent.PersistentPipelineManager;

/**
 * This class is a helper for storing pipeline information on a per-database basis.<br>
 * <br>
 * This class should only be used when pipelining is provided by the "Distributed Container Placement"
 * extension.
 */
public class DatabasePipelineRecord 
{
    // Keeps track of the database number for which this record is specified.
    private int _databaseNumber = 0;
    
    // The pipelines array is indexed by container range; the index for a container number is
    // resolved by PersistentPipelineManager.
    //
    // This very quickly provides the assigned pipeline for the target of any connection operations.
    private long [] _pipelineIds = null;
    
    /** Constructs a new record summarizing the pipeline information for a single database.
     * 
     * @param databaseNumber The database number for which this record is specified.
     * @param pipelineIds An array of pipeline IDs available to this database or 
     * null if pipelining is not enabled.
     */
    public DatabasePipelineRecord(int databaseNumber, long [] pipelineIds)
    {
        // A null pipelineIds makes every container lookup on this record throw
        // PIPELINING_NOT_ENABLED.
        _databaseNumber = databaseNumber;
        _pipelineIds = pipelineIds;
    }
    
    /** Returns the database number for which this record is specified.
     * 
     */
    public int getDatabaseNumber()
    {
        return _databaseNumber;
    }

    /** Returns the array of pipeline IDs associated with this database.
     * 
     */
    public long [] getPipelineIds()
    {
        // Returns the stored array itself, not a copy, so changes to it affect this record's
        // lookups.
        return _pipelineIds;
    }
    
    /** Tries to identify a pipeline ID based on a container number.<br>
     * <br>
     * If this database has NOT been enabled for pipelining, then PIPELINING_NOT_ENABLED is thrown back.
     * 
     * @param containerNumber The container number to locate a pipeline for.
     */
    public long getPipelineIdForContainerNumber(int containerNumber) throws PlacementException
    {
        // If this database has not been enabled for pipelining, tell the user
        if (_pipelineIds != null)
        {
            // Locate the numeric array location for the pipeline and return the ID
            int pipelineIndex = PersistentPipelineManager.getPipelineIndexByContainerNumber(containerNumber, _pipelineIds);
            // The index from PersistentPipelineManager is used as-is, so it must lie within
            // _pipelineIds.
            return _pipelineIds[pipelineIndex];
        }
        
        // Reached only when _pipelineIds is null. An empty array counts as enabled and goes
        // through the lookup above.
        throw PlacementException.PIPELINING_NOT_ENABLED(_databaseNumber);
    }
    
}
