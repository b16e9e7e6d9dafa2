/*
 * Pairs an object's 64-bit id with an optional cached ooObj reference, with equality and hashing
 * by id alone. getConvertedReference resolves the reference lazily through the session's
 * federation and keeps it until clearReference drops it.
 */
package com.solnevia.impl.plugins.pbp;

import com.solnevia.impl.ObjectivityUtilities;
import com.objy.db.app.Session;
import com.objy.db.app.ooObj;

public class ObjectHandle
{
    protected long _ObjOid = 0;
    protected ooObj _Obj = null;
    
    protected ObjectHandle()
    {
        // Left blank on purpose
    }
    
    public ObjectHandle(long oid, ooObj ref)
    {
        _ObjOid = oid;
        _Obj = ref;
    }
    
    public int hashCode()
    {
        // Folds the high and low 32 bits together with XOR, the same scheme as Long.hashCode.
        return (int)(_ObjOid ^ (_ObjOid >>> 32));
    }

    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }
        
        if(o == null)
        {
            return false;
        }
        
        if(!(o instanceof ObjectHandle))
        {
            return false;
        }
        
        return this.equals((ObjectHandle)o);
    }
    
    public boolean equals(ObjectHandle target)
    {
        return _ObjOid == target._ObjOid;
    }
    
    public long getObjOid()
    {
        return _ObjOid;
    }
    
    public void clearReference()
    {
        _Obj = null;
    }        
    
    public ooObj getConvertedReference(Session sess)
    {
        // With no cached reference and a null session, null is returned.
        if(_Obj == null && sess != null)
        {
            _Obj = (ooObj)sess.getFD().objectFrom(ObjectivityUtilities.getOidFromLong(_ObjOid));
        }
        
        return _Obj;
    }
}
