package com.solnevia.impl;

import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.Session;
import com.objy.db.app.ooFDObj;
import com.objy.db.app.ooId;

/**
 * This class is used to obtain a write lock to ensure that only one process is able
 * to initialize the FD for an IG instance.  It is internal to the IG implementation.
 *
 */
class FdInitializationLock
{
    /**
     * Name under which the shared lock object is stored in the FD.
     */
    private static final String IG_LOCKOBJ_NAME = "IG-Init-DB";

    private Session _lockSession = null;

    /**
     * Obtain a write lock to ensure that only one process is able to initialize the FD
     * for an IG instance.
     */
    public FdInitializationLock(Session session)
    {
        try
        {
            // Wait without limit for locks to ensure startup sync
            _lockSession = session;
            _lockSession.setWaitOption(-1);
            _lockSession.begin();

            // Look up or create the IG lock object
            ooFDObj fd = _lockSession.getFD();
            IGLockObject lockObj = null;
            ooId oid = null;

            try
            {
                // Lookup the lock object
                lockObj = (IGLockObject)fd.lookupObj(IG_LOCKOBJ_NAME);

            }
            catch (ObjyRuntimeException ex)
            {
                // Lock object did not exist, create and name one
                lockObj = new IGLockObject();
                lockObj.persist();
                fd.nameObj(lockObj, IG_LOCKOBJ_NAME);

                oid = lockObj.getOid(false);
                // Committed so the named object exists for other processes before its container is
                // opened for update.
                _lockSession.commit();

                // Reopen the lock object's container for update
                _lockSession.begin();
                ooId[] containers = new ooId[] { oid };
                _lockSession.openContainers(containers, 3);
            }

            if (oid == null)
            {
                // Lock object already existed, open its container for update
                oid = lockObj.getOid(false);
                _lockSession.openContainers(new ooId[] { oid }, 3);
            }
        }
        finally
        {
            // Detaches the session while its transaction stays open. The lock is held until
            // release() joins and commits.
            _lockSession.leave();
        }
    }

    /**
     * Releases the write lock on the graph lock object - @IG-DB
     */
    public void release()
    {
        _lockSession.join();
        _lockSession.commit();
    }
}
