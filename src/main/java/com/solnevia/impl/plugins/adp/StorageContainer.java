package com.solnevia.impl.plugins.adp;

/**
 * Placement container that also records its storage OID and the pipeline group it belongs to.
 */
public class StorageContainer extends PlacementContainer
{
    // The Storage OID for this storage object
    private long persistentStorageOid = 0;
    
    // Marker for Pipeline association
    private long pipelineGroupOid = 0;
    
    public StorageContainer(long containerOid, long storageOid, long storage, long pipelineGroup, int pageLimit)
    {
        // storageOid fills the base persistent container OID; storage is kept separately as
        // persistentStorageOid.
        super(containerOid, storageOid, pageLimit);
        
        // Our Persistent Storage OID
        persistentStorageOid = storage;
        
        // Our Pipeline Group (Application Defined)
        pipelineGroupOid = pipelineGroup;
    }

    /**
     * Return the Persistent Storage OID
     */
    public long getPersistentStorageOid()
    {
        // Refresh our object
        fetch();
        return persistentStorageOid;
    }
    
    /**
     * Return the linked GraphPipeline OID
     */
    public long getPipelineOid()
    {
        // Refresh our object
        fetch();
        return pipelineGroupOid;
    }
    
    /**
     * markModified comes before the change so the new OID is written on commit.
     */
    public void setPipelineOid(long newOid)
    {
        // Mark our object dirty
        markModified();
        pipelineGroupOid = newOid;
    }
}
