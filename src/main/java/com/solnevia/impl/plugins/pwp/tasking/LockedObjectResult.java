package com.solnevia.impl.plugins.pwp.tasking;

import com.solnevia.impl.plugins.pwp.ObjectHandle;
import com.solnevia.impl.plugins.pwp.persistent.PersistentPipelineStorage;

/**
 * A result that encodes the result of an attempt to obtain a lock on an object while in the context of an instance of
 * a <code>PWPTask</code>. The result will encapsulate the resulting locked object, or enough information to create and 
 * lock a new object in the context of the requesting task.
 */
public class LockedObjectResult 
{
	private boolean _requiresCreate = false;
	/**
	 * Set only by canCreate; null for results built from an existing object.
	 */
	private PersistentPipelineStorage _createIn = null;
	/**
	 * Not set by either factory; null until setGroupName is called.
	 */
	private String _groupName = null;
	/**
	 * Set only by fromExisting; null when a create is required.
	 */
	private ObjectHandle _handle = null;
	
	/**
	 * Enforces the use of factory methods.
	 */
	private LockedObjectResult()
	{
	}
	
	public ObjectHandle getContainerHandle()
	{
		return _handle;
	}
	
	public PersistentPipelineStorage getStorageProvider()
	{
		return _createIn;
	}

	public boolean isCreateRequired()
	{
		return _requiresCreate;
	}
	
	/**
	 * Sets the name of the group where this result resides.
	 * 
	 * @param groupName the name of the group where this result resides.
	 */
	public void setGroupName(String groupName)
	{
		_groupName = groupName;
	}

	/**
	 * Gets the name of the group where this result resides.
	 * 
	 * @return the name of the group where this result resides.
	 */
	public String getGroupName()
	{
		return _groupName;
	}
	
	/**
	 * A factory method that returns a <code>LockedObjectResult</code> which indicates that the lookup process
	 * can create a new object in the context of the storage instance provided. 
	 * 
	 * @param providerToCreateFrom the <code>PersistentPipelineStorage</code> provider in which the 
	 * 			new object can be created.
	 * @return a newly initialized <code>LockedObjectResult</code> that has not been loaded with any data. 
	 */
	public static LockedObjectResult canCreate(PersistentPipelineStorage providerToCreateFrom)
	{
		// A create result carries the storage to create in and no handle.
		LockedObjectResult result = new LockedObjectResult();
		result._createIn = providerToCreateFrom;
		result._requiresCreate = true;
		
		return result;
	}

	/**
	 * A factory method that returns a <code>LockedObjectResult</code> from an existing, locked object.
	 * 
	 * @param handle the ObjectHandle of the locked, existing object.
	 * @return a newly initialized <code>LockedObjectResult</code> that has been populated with a <code>ObjectHandle</code>.
	 */
	public static LockedObjectResult fromExisting(ObjectHandle handle)
	{
		// An existing result carries the handle and no storage provider.
		LockedObjectResult result = new LockedObjectResult();
		result._handle = handle;
		result._requiresCreate = false;
		
		return result;
	}	
}
