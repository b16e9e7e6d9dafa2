/*
 * Holds a copy of a PipelineContainer's OIDs, so the pipeline OID can be read later without the
 * fetch() that each container getter performs.
 */
package com.solnevia.impl.plugins.adp;

public class PipelineContainerHandle extends ContainerHandle
{
    private long _pipelineOid = 0;
    
    public PipelineContainerHandle()
    {
    
    }
    
    /**
     * Each container getter called here does a fetch(), so the handle keeps the values from this
     * moment; later changes to the container do not reach these copied fields.
     */
    public static PipelineContainerHandle fromStorageContainer(PipelineContainer storageContainer)
    {
        PipelineContainerHandle handle = new PipelineContainerHandle();
        
        handle._container = storageContainer;
        handle._containerOid = storageContainer.getContObjOid();
        handle._pipelineOid = storageContainer.getPipelineOid();
        handle._persistentContainerOid = storageContainer.getPersistentContainerOid();
        
        return handle;
    }
    
    /**
     * Get the Pipeline this Storage Container is in
     */
    public long getPipelineOid()
    {
        return _pipelineOid;
    }
}
