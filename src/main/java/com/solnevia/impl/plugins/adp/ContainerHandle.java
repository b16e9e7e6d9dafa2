/*
 * Identifies a storage container by its numeric OID and lazily caches the resolved container
 * object. Equality and hashing use only _containerOid, so handles with different cached references
 * or persistent OIDs still compare equal.
 */
package com.solnevia.impl.plugins.adp;

import com.solnevia.impl.ObjectivityUtilities;
import com.objy.db.app.Session;
import com.objy.db.app.storage.ooContObj;

public class ContainerHandle {

    protected long _containerOid = 0;
    protected ooContObj _container = null;
    /**
     * Remains 0 unless a subclass sets it; nothing in this class assigns it.
     */
    protected long _persistentContainerOid = 0;
    
    protected ContainerHandle() {
    }
    
    public ContainerHandle(long containerOid, ooContObj containerReference) {
        _containerOid = containerOid;
        _container = containerReference;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit OID into 32 bits the same way Long.hashCode does, consistent with
        // equals.
        return (int)(_containerOid ^ (_containerOid >>> 32));
    }
    
    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null || !(object instanceof ContainerHandle))
            return false;
        return equals((ContainerHandle) object);
    }
    
    public boolean equals(ContainerHandle otherHandle) {
        return _containerOid == otherHandle._containerOid;
    }

    public long getContainerOid() {
        return _containerOid;
    }

    public long getPersistentContainerOid() {
        return _persistentContainerOid;
    }

    /**
     * Only the cached object is dropped; the OID stays, so the next getConvertedReference resolves
     * it again.
     */
    public void clearReference() {
    	_container = null;
    }
    
    public ooContObj getConvertedReference(Session session) {
        // Resolves the OID once through the session's federated database; with a null session, the
        // cached value, which may be null, is returned unchanged.
        if (_container == null && session != null)
            _container = (ooContObj) session.getFD().objectFrom(
                    ObjectivityUtilities.getOidFromLong(_containerOid));
        return _container;
    }
}
