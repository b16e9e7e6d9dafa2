package com.solnevia.impl.plugins.pwp;

import com.solnevia.impl.ObjectivityUtilities;
import com.objy.db.app.Session;
import com.objy.db.app.ooObj;

/**
 * Generic object handle.
 * <p>
 * ObjectHandle provides a lightweight alternative to storing the references found within {@link ooObjRcl}.
 * The actual traversable reference can be generated on demand using the {@link #getConvertedReference(Session)} method.
 * Note: this is a transient of the actual referenced object, so any changes to the referenced object must
 * be persisted via the transient's reference.
 * 
 */
public class ObjectHandle
{
	/**
	 * Zero when built with the no-argument constructor.
	 */
	protected long _ObjOid = 0L;          // Objy object's reference
	protected ooObj _Obj = null;
	
	@SuppressWarnings("unused")
	protected ObjectHandle()
	{
	}
	
	/**
	 * Create a new handle using an objects oid and optionally its known reference.
	 * 
	 * @param objOid - The objects oid in its numerical form.
	 * @param obj - A reference to the in-memory object (optional).
	 */
	public ObjectHandle(long objOid, ooObj obj)
	{
		super();
		_ObjOid = objOid;
		_Obj = obj;
	}
	
	@Override
	public int hashCode()
	{
		// Folds the 64-bit OID into 32 bits the same way Long.hashCode does, e.g. OID 0x100000002
		// gives 1 ^ 2 = 3. This matches equals, which looks at the OID only.
		return (int)(_ObjOid ^ (_ObjOid >>> 32));
	}

	@Override
	public boolean equals(Object obj)
	{
		if(this == obj) {
			return true;
		}
		if(obj == null) {
			return false;
		}
		if(!(obj instanceof ObjectHandle)) {
			return false;
		}
		// Delegates to the overload, so two handles with the same OID are equal whether or not
		// either holds a reference.
		return equals((ObjectHandle)obj);
	}
	
	/**
	 * Compares another handle to this one.
	 * 
	 * @param other - A handle to an object.
	 * @return True if both handles reference the same object.
	 */
	public boolean equals(ObjectHandle other)
	{
		// ONLY Compares the OIDs
		return this._ObjOid == other._ObjOid;
	}
	
	/**
	 * Returns the OID of the referenced object.
	 */
	public long getObjOid()
	{
		return _ObjOid;
	}

	/**
	 * Clears the memory reference to the actual object.
	 */
	public void clearReference()
	{
		this._Obj = null;
	}

	/**
	 * Returns the memory reference to the object.
	 * <p>
	 * If the memory reference is not set, it will be converted from the objects
	 * OID using the provided Session.
	 * 
	 * @param session - Session for current thread.
	 * @return The memory reference to the object.
	 */
	public ooObj getConvertedReference(Session session)
	{
		// Resolves once and caches the result. With a null session and no cached reference, null
		// is returned; after clearReference() the next call resolves again.
		if((this._Obj == null) && (session != null)) {
			this._Obj = (ooObj) session.getFD().objectFrom(ObjectivityUtilities.getOidFromLong(_ObjOid));
		}
		return this._Obj;
	}
}
