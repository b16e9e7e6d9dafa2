package com.solnevia.impl.plugins.pwp.tasking;

/**
 * A container interface that allows users to determine if data access is possible based on database availability
 * and the lock state of target objects.
 */
public interface LockAquirer
{
	/**
	 * Checks if the object specified can be obtained for write access (attempts to lock).
	 * 
	 * @param targetId the object ID of the target object to be locked.
	 * @return the result if the target object is locked, <code>null</code> otherwise.
	 */
	public LockedObjectResult canAquireLock(long targetId);
	
	/**
	 * Checks if the object specified can be obtained for access based on the lock mode supplied (attempts to lock).
	 * 
	 * @param targetId the object ID of the target object to be locked.
	 * @param lockMode the lock mode to request.
	 * @return the result if the target object is locked, <code>null</code> otherwise.
	 */
	public LockedObjectResult canAquireLock(long targetId, int lockMode);	
}
