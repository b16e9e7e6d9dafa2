// Stand-in for the host object-database API: a variable-size array attribute of a persistent object.
package com.objy.as.app;

import java.lang.reflect.Array;

import com.objy.as.AttributeTypeError;
import com.objy.db.app.Session;
import com.objy.db.app.ooId;
import com.objy.db.internal.VArray;

/**
 * Either a Java array field of an object (numbers, or persistent objects by id) or a VArray slot of a
 * persistent object (references, written through the VArray view).
 */
public class VArray_Object
{
    private final Class_Object owner;
    private final d_Attribute attribute;
    private final VArray<Object> view;

    VArray_Object(Class_Object owner, d_Attribute attribute)
    {
        this.owner = owner;
        this.attribute = attribute;
        this.view = null;
    }

    VArray_Object(VArray<Object> view)
    {
        this.owner = null;
        this.attribute = null;
        this.view = view;
    }

    public long size()
    {
        if (view != null)
            return view.size();
        Object array = owner.read(attribute);
        return array == null ? 0 : Array.getLength(array);
    }

    public Numeric_Value get_numeric(int index)
    {
        Object array = array();
        return Numeric_Value.of(array.getClass().getComponentType(), Array.get(array, index), element(index));
    }

    public void set_numeric(int index, Numeric_Value value)
    {
        Object array = array();
        Object converted = Numeric_Value.convert(value, array.getClass().getComponentType(), element(index));
        owner.write(attribute, array);
        Array.set(array, index, converted);
    }

    /** Sets element index to the persistent object with that id (null or a null id clears it). */
    public void set_ooId(int index, ooId oid)
    {
        Object target = null;
        if (oid != null && (oid.getDB() != 0 || oid.getOC() != 0 || oid.getPage() != 0 || oid.getSlot() != 0))
            target = Session.getCurrent().getFD().objectFrom(oid);
        if (view != null)
        {
            view.setAt(target, index);
            return;
        }
        Object array = array();
        Class<?> component = array.getClass().getComponentType();
        if (component.isPrimitive() || (target != null && !component.isInstance(target)))
            throw new AttributeTypeError(element(index) + " cannot hold an object id");
        owner.write(attribute, array);
        Array.set(array, index, target);
    }

    private Object array()
    {
        if (view != null)
            throw new AttributeTypeError("A reference array has no numeric elements");
        Object array = owner.read(attribute);
        if (array == null)
            throw new ArrayIndexOutOfBoundsException("attribute " + attribute + " is empty");
        return array;
    }

    private String element(int index)
    {
        return "element " + index + " of attribute " + attribute;
    }
}
