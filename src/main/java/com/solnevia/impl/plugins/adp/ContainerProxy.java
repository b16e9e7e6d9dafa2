/*
 * Acts as the database's cluster strategy for one data group, keeping a current container handle
 * and a flag saying whether this transaction holds its write lock. cluster() first makes sure a
 * locked container exists: on first use it takes getInitialHandle, and after invalidateLock it
 * tries a non-waiting write lock, swapping in replaceLockedContainer if that fails. Placement is
 * then tried again and again, and a full-container error makes it move to replaceFullContainer's
 * container. The database reports a full container through newContainer, which raises that error
 * rather than creating a container. Any other error, or running out of tries, invalidates the
 * proxy and hands the failure to placementFailed.
 */
package com.solnevia.impl.plugins.adp;

import com.solnevia.impl.ObjectivityUtilities;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.Session;
import com.objy.db.app.ooId;
import com.objy.db.app.ooObj;
import com.objy.db.app.storage.ClusterStrategy;
import com.objy.db.app.storage.ooContObj;
import com.objy.pm.ExceptionInfo;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all container proxies
 */
public abstract class ContainerProxy<H extends ContainerHandle, R extends ooContObj> extends ClusterStrategy {

    // Static objects
    private static final Logger logger = LoggerFactory.getLogger(ContainerProxy.class);
    /**
     * Counts placement attempts, not replacements: four full containers followed by a successful
     * fifth placement succeeds, but five full containers in a row fall out of the loop with no
     * recorded reason, so placementFailed receives null.
     */
    private static final int FULL_CONTAINER_RETRIES = 5;
    /**
     * Error id carried by the exception that throwFullContainer builds; isFullContainerException
     * matches on this id alone.
     */
    private static final long FULL_CONTAINER_ID = 100003351;
    private static final String FULL_CONTAINER_MESSAGE = "ADPContainerFull";

    // Basics
    private H _currentHandle = null;
    private R _containerReference = null;
    private Session _session = null;
    private boolean _locked = false;

    /**
     * Constructor to base a container proxy
     */
    public ContainerProxy(Session session) {
        _session = session;
        setPriorityBits(30);
    }

    /*
     * Abstract methods of the container proxy
     */
    
    protected abstract String getGroupName();
    
    protected abstract void placeObject(R container, ooObj object);

    protected abstract void placementFailed(String containerOid, Throwable reason) throws PlacementException;

    /*
     * Methods that handle flow for basic operations
     */
    
    protected abstract H getInitialHandle() throws PlacementException;

    protected abstract H replaceLockedContainer(H containerHandle) throws PlacementException;

    protected abstract H replaceFullContainer(H containerHandle) throws PlacementException;

    public void cluster(ooObj object) throws PlacementException {

        Throwable throwable = null;
        int retries = FULL_CONTAINER_RETRIES;
        // The lock is settled before the loop; inside it, only the full-container path changes the
        // container.
        ensureLockedContainer();

        // The post-decrement runs the body with retries at 5, 4, 3, 2 and 1.
        while (retries-- > 0) {

            try {
                placeObject(_containerReference, object);
                return;
            } catch (ObjyRuntimeException ore) {
                if (isFullContainerException(ore)) {

                    // Completely replace current container handle
                    _currentHandle = replaceFullContainer(_currentHandle);
                    // A replacement container counts as locked immediately, without going through
                    // attemptLockReclaim.
                    _containerReference = (R) _currentHandle.getConvertedReference(_session);
                    _locked = true;
                    continue;

                } else {
                    throwable = ore;
                    break;
                }
            } catch (Exception t) {
                throwable = t;
                break;
            }
        }

        // Only get here if a failure has occurred
        String currentOid = getCurrentContainerOid();
        invalidateContainer();
        placementFailed(currentOid, throwable);
    }

    public void invalidateLock() {
        _locked = false;
    }
    
    public void invalidateContainer() {
        _currentHandle = null;
        _containerReference = null;
        _locked = false;
    }
    
    private String getCurrentContainerOid() {
        // Reports the persistent OID, which is 0 unless a subclass set it, rather than the OID
        // used for locking.
        if (_currentHandle != null)
            return ObjectivityUtilities.getOidFromLong(_currentHandle.getPersistentContainerOid()).getString();
        else
            return null;
    }

    private boolean isFullContainerException(ObjyRuntimeException ore) {
        // Only a runtime exception whose error list carries the full-container id counts; a null
        // list means not full.
        Vector errors = ore.errors();
        if (errors != null) {
            for (ExceptionInfo info : (Vector<ExceptionInfo>) errors) {
                if (info.getId() == FULL_CONTAINER_ID)
                    return true;
            }
        }
        return false;
    }

    private void attemptLockReclaim() {
        int holdOption = _session.getWaitOption();
        // Do not wait for the lock
        _session.setWaitOption(0);
        try {
            ooId containerOid = ObjectivityUtilities.getOidFromLong(_currentHandle.getContainerOid());
            ObjectivityUtilities.doAtomicWriteLockForObject(_session, containerOid);
        } finally {
            _session.setWaitOption(holdOption);
        }
    }

    private void ensureLockedContainer() throws PlacementException {
        // A missing handle or a missing reference is enough to start over from getInitialHandle.
        if (_currentHandle == null || _containerReference == null) {
            _currentHandle = getInitialHandle();
            _containerReference = (R) _currentHandle.getConvertedReference(_session);
            _locked = true;
        }
        if (!_locked) {
            try {
                attemptLockReclaim();
                if (logger.isTraceEnabled()) {
                    ooId containerOid = ObjectivityUtilities.getOidFromLong(_currentHandle.getPersistentContainerOid());
                    logger.trace("Actually LOCKED {} container {}", getGroupName(), containerOid.getString());
                }
                _locked = true;
            } catch (Exception e) {
                logger.debug("Session container cannot be locked... needs replacement : {}", e.getMessage());
                // The failed handle is kept before invalidation clears it, so the replacer knows
                // which container to replace.
                H failedHandle = _currentHandle;
                invalidateContainer();
                _currentHandle = replaceLockedContainer(failedHandle);
                _containerReference = (R) _currentHandle.getConvertedReference(_session);
                _locked = true;
            }
        }
    }
    
    protected void throwFullContainer() throws ObjyRuntimeException {
        // Builds the exception that cluster() recognises, carrying one error with the
        // full-container id and message.
        Vector errors = new Vector(1);
        errors.addElement(
                new ExceptionInfo(0, FULL_CONTAINER_ID, FULL_CONTAINER_MESSAGE));
        throw new ObjyRuntimeException(errors);
    }

    /*
     * Methods that the container proxy extends the internal methods of ClusterStrategy
     */

    public ooContObj newContainer(Object containerObject) {
        // When debug logging is on, logs the container's OID and logical page count, or the
        // object's string form with -1 pages if it is not a container.
        if (logger.isDebugEnabled()) {
            long pageCount = -1;
            if (containerObject instanceof ooContObj) {
                pageCount =((ooContObj)containerObject).getCountLogicalPages();
            }
            logger.debug(getGroupName() + " container [{}] full with {} pages",
                    containerObject instanceof ooContObj
                            ? ((ooContObj)containerObject).getOid().getString()
                            : String.valueOf(containerObject), pageCount);
        }
        // Instead of creating a container, raises the full-container error so that cluster()
        // chooses the replacement through replaceFullContainer.
        throwFullContainer();
        // Not reached, because throwFullContainer always throws.
        return null;
    }
}
