/*
 * Holds the pipeline ids created for one database number and maps a container number to one of
 * them. The index is chosen by PersistentPipeline from the container number and the id array. A
 * record with no id array means pipelining is not enabled for that database.
 */
package com.solnevia.impl.plugins.pwp.pipelining;

import com.solnevia.impl.plugins.pwp.PlacementException;
import com.solnevia.impl.plugins.pwp.persistent.PersistentPipeline;

public class DatabasePipelineRecord {

    private int _databaseNumber = 0;
    private long[] _pipelineIds = null;
    
    public DatabasePipelineRecord(int databaseNumber, long[] pipelineIds) {
        _databaseNumber = databaseNumber;
        _pipelineIds = pipelineIds;
    }

    public int getDatabaseNumber()
    {
        return _databaseNumber;
    }
    
    public long[] getPipelineIds()
    {
        return _pipelineIds;
    }
    
    public long getPipelineIdForContainerNumber(int containerNumber) throws PlacementException
    {
        // A null id array raises PIPELINING_NOT_ENABLED with the database number instead of
        // returning an id.
        if(_pipelineIds != null) {
            int pipelineIndex = PersistentPipeline.getPipelineIndexByContainerNumber(containerNumber, _pipelineIds);
            return _pipelineIds[pipelineIndex];
        }
        else {
            throw PlacementException.PIPELINING_NOT_ENABLED(_databaseNumber);
        }
    }
}
