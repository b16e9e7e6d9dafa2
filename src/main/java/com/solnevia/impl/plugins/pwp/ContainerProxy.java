package com.solnevia.impl.plugins.pwp;

import com.solnevia.impl.ObjectivityUtilities;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.Session;
import com.objy.db.app.ooId;
import com.objy.db.app.ooObj;
import com.objy.pm.ExceptionInfo;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This abstract base class is used to maintain the state and behavior of proxies for
 * placement containers
 */
@SuppressWarnings("rawtypes")
public abstract class ContainerProxy <H extends ObjectHandle, R extends ooObj>
{
    private static final Logger logger = LoggerFactory.getLogger(ContainerProxy.class);

	// The session associated with this proxy
	protected Session _session = null;
	// The most recently used handle
	private H _currentHandle = null;
	// The most recent open reference
	private R _containerReference = null;
	// Is the current container locked
	private boolean _locked = false;
	
    // Retries to grab new containers when one is encountered as full during placement
	private static final int FULL_CONTAINER_RETRIES = 5;
	/**
	 * The same error id is matched by isFullContainerException and raised by throwFullContainer,
	 * so both must keep the same value.
	 */
	private static final long FULL_CONTAINER_ID = 100003351L;
	private static final String FULL_CONTAINER_MESSAGE = "PWPContainerFull";

	/**
	 * Constructs a new ContainerProxy
	 * 
	 * @param on_behalfOf
	 */
	public ContainerProxy(final Session on_behalfOf)
	{
		_session = on_behalfOf;
	}
	
	protected abstract String getGroupName();
	
	// Methods that are expected to be specialized
	
	/**
	 * Callback made to cluster the object into the container
	 * 
	 * @param aContainer
	 * @param anObject
	 */
    protected abstract void placeObject(R aContainer, ooObj anObject);
    
    /**
     * Method used to cleanup management tables and provide a final error exception
     * 
     * @param currentHandleName
     * @param e
     * @throws PlacementException
     */
    protected abstract void placementFailed(final String currentHandleName, final Throwable e) throws PlacementException;
    
    /**
     * Retrieves or creates the initial handle for a group
     * 
     * @return
     */
    protected abstract H getInitialHandle() throws PlacementException;
    
    /**
     * Retrieves a new handle when an already existing container cannot be locked
     *  
     * @param currentHandle
     * @return
     */
    protected abstract H replaceLockedContainer(final H currentHandle) throws PlacementException;
    
    /**
     * Retrieves a new handle when an already existing container is reported as full
     * 
     * @param currentHandle
     * @return
     */
    protected abstract H replaceFullContainer(final H currentHandle) throws PlacementException;
	
	/**
	 * Checks the locked state of the container.
	 * 
	 * <p>It is assumed that this implementation will throw an exception if the container 
	 * is not locked as a result of this check.</p>
	 * 
	 * @param theContainer The container instance to check for locked status
	 */
	protected abstract void checkLockedState(final R theContainer);


    /**
     * Used to cluster an object to the current group
     * 
     * @param objectToCluster
     * @throws PlacementException
     */
    @SuppressWarnings("unchecked")
    public void cluster(ooObj objectToCluster) throws PlacementException
	{
        Exception error = null;
	    // Allows five placement attempts in total. If all five report a full container, the loop
	    // ends with error still null, and placementFailed receives null.
	    int retries = FULL_CONTAINER_RETRIES;
	    
	    // Check to ensure we have a locked container - replacing if necessary
	    ensureLockedContainer();
	    
        // Attempt to cluster the object in the group - replacing container if full
	    while (retries-- > 0) {
	        try {
	            placeObject(_containerReference, objectToCluster);
	            return;
	        }
            catch (ObjyRuntimeException ore) {
                if (!isFullContainerException(ore)) {
                    error = ore;
                    break;
                }
                // Every full-container report swaps in a replacement, including on the last
                // attempt. The replacement is then discarded by invalidateContainer below.
                _currentHandle = replaceFullContainer(_currentHandle);
                _containerReference = (R)_currentHandle.getConvertedReference(_session);
                // New container is locked by definition            
                _locked = true;
            } 
            catch (Exception e) {
                error = e;
                break;
            }
	    }
	    
        // Captured before invalidateContainer clears the handle; null when no handle was ever
        // obtained.
        String currentHandleName = getCurrentContainerOid();
        
        // Invalidate this potentially failed allocation
        invalidateContainer();
        
        placementFailed(currentHandleName, error);
	}
	
	/**
	 * Used to retrieve a tracking string for the current container
	 * 
	 * @return
	 */
    private String getCurrentContainerOid()
    {
        return (_currentHandle != null) ? 
                ObjectivityUtilities.getOidFromLong(_currentHandle.getObjOid()).getString() : 
                    null;
    }

    /**
     * Method used to detect the condition where a full container exception has been thrown
     * for the container
     * 
     * @param e
     * @return
     */
    @SuppressWarnings("unchecked")
	private boolean isFullContainerException(final ObjyRuntimeException e)
	{
	    boolean result = false;
	    
	    Vector<ExceptionInfo> infos = e.errors();
	    // A missing error list counts as not full.
	    if (infos != null) {
	        for (ExceptionInfo info : infos) {
	            if (info.getId() == FULL_CONTAINER_ID) {
	                result = true;
	                break;
	            }
	        }
	    }
	    
	    return result;
	}
	
	/**
	 * Lets subclasses raise the same error that cluster treats as a full container, which triggers
	 * replacement instead of failure.
	 */
	protected void throwFullContainer() throws ObjyRuntimeException
	{
        Vector<ExceptionInfo> errors = new Vector<ExceptionInfo>(1);
        errors.addElement(new ExceptionInfo(0, FULL_CONTAINER_ID, FULL_CONTAINER_MESSAGE));
        throw new ObjyRuntimeException(errors);
	}
	
	/**
	 * Method used to attempt to reclaim the lock on the current container
	 */
	protected void attemptLockReclaim()
	{
		// Attempt to lock the container without waiting
        int currentWaitOption = _session.getWaitOption();
        // A wait of zero makes the lock attempt fail immediately instead of blocking. The caller's
        // wait option is restored in the finally block even if locking throws.
        _session.setWaitOption(0);

        try {
            ooId id = ObjectivityUtilities.getOidFromLong(_currentHandle.getObjOid());
            ObjectivityUtilities.doAtomicWriteLockForObject(_session, id);
            checkLockedState(_containerReference);
        }
        finally {
    	    _session.setWaitOption(currentWaitOption);
        }
	}
	
	/**
	 * Used to invalidate a lock on the current container
	 * 
	 * <p>This can be used to force a re-acquisition of a lock, after a 
	 * deadlock, or other issue has resulted in the lock being released.</p>
	 */
	public void invalidateLock()
	{
		// Keeps the handle and reference, so the next cluster call tries to reclaim the lock on
		// the same container before replacing it.
		_locked = false;
	}
	
	/**
	 * Used to invalidate the container in its entirety
	 */
	public void invalidateContainer()
	{
		_currentHandle = null;
		_containerReference = null;
		_locked = false;
	}

	/**
	 * Method used to ensure a locked container is present in the proxy
	 * 
	 * @throws PlacementException
	 */
    @SuppressWarnings("unchecked")
    private void ensureLockedContainer() throws PlacementException
    {
    	// A freshly obtained handle is treated as already locked, so the reclaim step below is
    	// skipped.
    	if ((_currentHandle == null) || (_containerReference == null)) {
    		_currentHandle = getInitialHandle();
    		_containerReference = (R)_currentHandle.getConvertedReference(_session);
    		_locked = true;
    	}
    	
       	if (!_locked) {
            try {
                // Attempt to reclaim the lock
                attemptLockReclaim();

                if (logger.isTraceEnabled()) {
                    ooId id = ObjectivityUtilities.getOidFromLong(_currentHandle.getObjOid());
                    logger.trace("Actually LOCKED {} container {}", getGroupName(), id.getString());
                }
                
                // Successfully re-locked the container
                _locked = true;
            }
            catch (Exception e) {
                // Something went wrong and we couldn't lock for update - Replace the handle and 
                // obtain the new container reference
                logger.debug("Session container cannot be locked... needs replacement : {}", e.getMessage());
                // Saved before invalidateContainer clears the handle, so the replacement logic
                // still knows which container failed.
                ObjectHandle lastUsed = _currentHandle;
                invalidateContainer();
                _currentHandle = replaceLockedContainer((H)lastUsed);
                _containerReference = (R)_currentHandle.getConvertedReference(_session);
                _locked = true;
            }
       	}
    }

}
