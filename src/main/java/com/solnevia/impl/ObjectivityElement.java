/*
 * Base class for persistent graph elements. The id and type id come from the object's own oid once
 * it is known to be persistent. Property access is delegated to a SchemaClass, found by type id
 * and federation number and cached per instance. Reads and writes go through a cached Class_Object
 * for this object.
 */
package com.solnevia.impl;

import com.solnevia.Element;
import com.solnevia.InvalidOperationException;
import com.solnevia.impl.schema.SchemaClass;
import com.solnevia.impl.schema.SchemaUtilities;
import com.objy.as.app.Class_Object;
import com.objy.db.app.ooObj;

public abstract class ObjectivityElement extends ooObj implements Element {

    private transient Class_Object _asObject = null;
    private transient SchemaClass _asClass = null;

	protected ObjectivityElement() {
	}

	@Override
	public long getId() throws InvalidOperationException {
		// An id exists only for a stored object, so persistence is checked first.
		ObjectivityUtilities.checkPersistent(this);
		return ObjectivityUtilities.getIdForObject(this);
	}

	@Override
	public long getTypeId() throws InvalidOperationException {
		ObjectivityUtilities.checkPersistent(this);
		// The type id is the type number carried in the object's oid.
		return getOid(true).getTypeN();
	}

	@Override
	public Object getProperty(String name) {
		// The schema class interprets the named attribute against this object's Class_Object.
		return getSchemaClass().getProperty(getClassObject(), name);
	}

	@Override
	public Iterable<String> getPropertyNames() {
		return getSchemaClass().getPropertyNames();
	}

	@Override
	public Iterable<String> getSortedPropertyNames() {
		return getSchemaClass().getSortedPropertyNames();
	}

	@Override
	public boolean hasProperty(String name) {
		return getSchemaClass().hasAttribute(name);
	}

	@Override
	public void setProperty(String name, Object value) {
		getSchemaClass().setProperty(getClassObject(), name, value);
	}

	@Override
	public void removeProperty(String name) throws InvalidOperationException {
		throw InvalidOperationException.NOT_IMPLEMENTED();
	}
	
	@Override
	public String toString() {
		// Example output: "{ id=42 , type=Name }", where the type is the schema class name.
		return "{ " + "id=" + getId() + " , " + "type=" + getSchemaClass().getObjyClass().name() + " }";
	}

    protected Class_Object getClassObject()
    {
        if( _asObject != null )
            return _asObject;
        else
            return _asObject = new Class_Object(this);
    }

    private SchemaClass getSchemaClass()
    {
        // The lookup calls getTypeId, so it goes through the persistence check. It is done only
        // once per instance.
        if (_asClass == null) {
            _asClass = SchemaUtilities.getSchemaClassForTypeId(this.getTypeId(),
            		this.getPersistor().getSession().getFD().getNumber());
        }
        return _asClass;
    }
}
