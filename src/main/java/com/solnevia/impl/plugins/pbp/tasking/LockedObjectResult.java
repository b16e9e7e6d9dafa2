package com.solnevia.impl.plugins.pbp.tasking;

import com.solnevia.impl.plugins.pbp.ObjectHandle;
import com.solnevia.impl.plugins.pbp.persistent.PersistentPipelineStorage;

/**
 * Outcome of a lock attempt. It holds either a handle to a locked existing container or a storage
 * provider in which a new container must be created.
 */
public class LockedObjectResult
{
    /**
     * Whether a new container has to be created.
     */
    private boolean _requiresCreate = false;

    /**
     * Storage provider next container must be created in.
     */
    private PersistentPipelineStorage _createIn = null;

    /**
     * Name of group snapshot is in.
     */
    private String _groupName = null;

    /**
     * Handle to our lock and loaded object.
     */
    private ObjectHandle _handle = null; 

    /**
     * Force use of create methods
     */
    private LockedObjectResult()
    {        
    }
    
    /**
     * Returns a handle to the object we have locked
     */
    public ObjectHandle getContainerHandle()
    {
        return _handle;
    }
    
    /**
     * Returns the storage provider we should use to create a new next container
     */
    public PersistentPipelineStorage getStorageProvider()
    {
        return _createIn;
    }
    
    /**
     * Returns true if we must create a new next container, false if we have a
     * lock on the one we already have.
     */
    public boolean isCreateRequired()
    {
        return _requiresCreate;
    }
        
    /**
     * Sets the group we are handling locks for
     */
    public void setGroupName(String inName)
    {
        _groupName = inName;
    }
    
    
    /**
     * Returns the group this snapshot is in
     */
    public String getGroupName()
    {
        return _groupName;
    }
    
    /**
     * Returns information indicating to the caller they must 
     * create a new container in the given storage provider
     */
    public static LockedObjectResult canCreate(PersistentPipelineStorage storageProvider)
    {
        // A create result has no handle, so getContainerHandle returns null.
        LockedObjectResult result = new LockedObjectResult();
        result._createIn = storageProvider;
        result._requiresCreate = true;

        return result;
    }
    
    /**
     * Returns a new LockedObjectResult which contains a handle to the locked
     * object.
     */
    public static LockedObjectResult fromExisting(ObjectHandle loadedObjectHandle)
    {
        // An existing result has no storage provider. Neither factory sets the group name, which
        // stays null until setGroupName is called.
        LockedObjectResult result = new LockedObjectResult();
        result._handle = loadedObjectHandle;
        result._requiresCreate = false;
        
        return result;
    }
}
