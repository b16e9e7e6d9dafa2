package com.solnevia.impl.plugins.adp;

/**
 * This class wraps the actual container oid and some additional information
 *
 */
public class StorageContainerHandle extends ContainerHandle
{
    // The Storage Oid for this Container
    protected long _persistentStorageOid = 0;
    
    // The Pipeline association
    protected long _pipelineGroupOid = 0;
    
    // The page configuration
    protected int _pageLimit = 0;
    
    public StorageContainerHandle()
    {
        super();
    }

    /**
     * The cast succeeds only if _container holds a StorageContainer.
     */
    public StorageContainer getContainer()
    {
        return (StorageContainer)_container;
    }
    
    /**
     * Sets only the container reference; the cached OIDs and page limit are left as they are.
     */
    public void setContainer(StorageContainer container)
    {
        _container = container;
    }
    
    /**
     * @return the persistentStorageOid
     */
    public long getPersistentStorageOid()
    {
        return _persistentStorageOid;
    }
    
    /**
     * @return the pipelineGroupOid
     */
    public long getPipelineGroupOid()
    {
        return _pipelineGroupOid;
    }
    
    /**
     * Return the Page Limit for this Container
     */
    public int getPageLimit()
    {
        return _pageLimit;
    }
    
    /**
     * Helper method for building a container handle.
     * 
     * @param storageContainer The Storage Container
     * 
     * @return a new storage handle
     */
    public static StorageContainerHandle fromStorageContainer(StorageContainer storageContainer)
    {
        // A snapshot of the container's values.
        StorageContainerHandle handle = new StorageContainerHandle();
        
        handle._container = storageContainer;
        handle._containerOid = storageContainer.getContObjOid();
        handle._persistentContainerOid = storageContainer.getPersistentContainerOid();
        handle._persistentStorageOid = storageContainer.getPersistentStorageOid();
        handle._pipelineGroupOid = storageContainer.getPipelineOid();
        handle._pageLimit = storageContainer.getPageLimit();
        
        return handle;
    }
}
