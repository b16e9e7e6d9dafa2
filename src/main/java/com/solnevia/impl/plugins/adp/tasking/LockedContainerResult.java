package com.solnevia.impl.plugins.adp.tasking;

import com.solnevia.impl.plugins.adp.ContainerHandle;
import com.solnevia.impl.plugins.adp.persistent.PersistentStorage;

/**
 * Holds the result of obtaining a container. This class can hold the storage in which
 * a new container is to be created or it can hold the handle of an already existing container.
 */
public class LockedContainerResult
{
    /**
     * Built only through canCreate or fromExisting. A create result has a storage and no handle;
     * an existing result has a handle and no storage.
     */
    private boolean _requiresCreate = false;
    private PersistentStorage _createIn = null;
    private String _groupName = null;
    private ContainerHandle _handle = null;
    
    private LockedContainerResult()
    { }
    
    /**
     * @return The {@link ContainerHandle} for this result or <code>null</code> if none was set.
     */
    public ContainerHandle getContainerHandle()
    {
        return _handle;
    }
    
    /**
     * @return The storage in which a new container is to be created, if {@link #isCreateRequired()}
     * returns <code>true</code>.
     */
    public PersistentStorage getStorageProvider()
    {
        return _createIn;
    }
    
    /**
     * @return The group name set for this result.
     */
    public String getGroupName()
    {
        return _groupName;
    }
    
    /**
     * The group name is not set by either factory. It stays null until set here.
     */
    public void setGroupName(String group)
    {
        _groupName = group;
    }
    
    /**
     * @return true if a new container should be created for the provided {@link #getStorageProvider()}.
     */
    public boolean isCreateRequired()
    {
        return _requiresCreate;
    }
    
    /**
     * Create a result requiring a new container.
     * @param storage The storage in which the container is to be created.
     * @return A new instance of a result.
     */
    public static LockedContainerResult canCreate(PersistentStorage storage)
    {
        LockedContainerResult result = new LockedContainerResult();
        result._createIn = storage;
        result._requiresCreate = true;
        return result;
    }
    
    /**
     * Create a result for an existing container.
     * @param handle The handle to use.
     * @return A new instance of a result.
     */
    public static LockedContainerResult fromExisting(ContainerHandle handle)
    {
        LockedContainerResult result = new LockedContainerResult();
        result._handle = handle;
        result._requiresCreate = false;
        return result;
    }
}
