// Stand-in for the host object-database API: reads and writes a persistent object's attributes by name or position.
package com.objy.as.app;

import java.util.Date;
import java.util.List;

import com.objy.as.AttributeTypeError;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.ooObj;
import com.objy.db.internal.Ref;
import com.objy.db.internal.VArray;

/**
 * A view of one object (a persistent object, an embedded object or a java.util.Date) through its schema
 * class. Reads fetch a persistent object first, writes mark it modified; values are the object's Java
 * fields. A Date shows the attributes of the built-in oojDate class: 0 "version" and 1 "millis".
 */
public class Class_Object
{
    private final Object object;
    private d_Class type;

    public Class_Object(Object object)
    {
        this.object = object;
    }

    public d_Class type_of()
    {
        d_Class result = type;
        if (result == null)
        {
            d_Module module = d_Module.current();
            result = object == null ? module.resolve_class("ooObj") : module.classForJava(object.getClass(), false);
            type = result;
        }
        return result;
    }

    public Class_Position position_in_class(String attributeName)
    {
        return type_of().position_in_class(attributeName);
    }

    public Numeric_Value nget_numeric(String attributeName)
    {
        return numeric(attributeNamed(attributeName));
    }

    public void nset_numeric(String attributeName, Numeric_Value value)
    {
        setNumeric(attributeNamed(attributeName), value);
    }

    public Numeric_Value get_numeric(int index)
    {
        return numeric(attributeAt(index));
    }

    public Numeric_Value get_numeric(Class_Position position)
    {
        return numeric(attributeAt(position));
    }

    public String_Value nget_string(String attributeName)
    {
        return string(attributeNamed(attributeName));
    }

    public String_Value get_string(Class_Position position)
    {
        return string(attributeAt(position));
    }

    public VArray_Object nget_varray(String attributeName)
    {
        return varray(attributeNamed(attributeName));
    }

    public Class_Object get_class_obj(Class_Position position)
    {
        return classObject(attributeAt(position));
    }

    // ------------------------------------------------------------------------------------------------

    private d_Attribute attributeNamed(String attributeName)
    {
        d_Attribute attribute = type_of().attributeNamed(attributeName);
        if (attribute == null)
            throw new ObjyRuntimeException("Class " + type_of().fullName() + " has no attribute named '"
                                           + attributeName + "'");
        return attribute;
    }

    private d_Attribute attributeAt(int index)
    {
        List<d_Attribute> all = type_of().allAttributes();
        if (index < 0 || index >= all.size())
            throw new ObjyRuntimeException("Class " + type_of().fullName() + " has no attribute at position "
                                           + index);
        return all.get(index);
    }

    private d_Attribute attributeAt(Class_Position position)
    {
        if (position == null)
            throw new ObjyRuntimeException("No attribute position given");
        return type_of().attribute_at_position(position);
    }

    private Numeric_Value numeric(d_Attribute attribute)
    {
        if (object instanceof Date)
        {
            if (attribute.name().equals("millis"))
                return new Numeric_Value(((Date) object).getTime());
            return new Numeric_Value(0);
        }
        Class<?> javaType = javaType(attribute);
        return Numeric_Value.of(javaType, read(attribute), describe(attribute));
    }

    private void setNumeric(d_Attribute attribute, Numeric_Value value)
    {
        if (object instanceof Date)
        {
            if (attribute.name().equals("millis"))
                ((Date) object).setTime(value.longValue());
            return;
        }
        Class<?> javaType = javaType(attribute);
        write(attribute, Numeric_Value.convert(value, javaType, describe(attribute)));
    }

    private String_Value string(d_Attribute attribute)
    {
        if (!attribute.type_of().is_string_type())
            throw new AttributeTypeError(describe(attribute) + " is not a string");
        return new String_Value(this, attribute);
    }

    private VArray_Object varray(d_Attribute attribute)
    {
        Class<?> javaType = javaType(attribute);
        if (javaType.isArray())
            return new VArray_Object(this, attribute);
        if (javaType == VArray.class && object instanceof ooObj)
            return new VArray_Object(new VArray<Object>((ooObj) object, attribute.name()));
        throw new AttributeTypeError(describe(attribute) + " is not a variable-size array");
    }

    private Class_Object classObject(d_Attribute attribute)
    {
        Class<?> javaType = javaType(attribute);
        if (javaType == Ref.class && object instanceof ooObj)
            return new Class_Object(new Ref<Object>((ooObj) object, attribute.name()).getObject());
        return new Class_Object(read(attribute));
    }

    private Class<?> javaType(d_Attribute attribute)
    {
        Class<?> javaType = attribute.javaType();
        if (javaType == null)
            throw new AttributeTypeError(describe(attribute) + " has no stored value in this process (no Java class)");
        return javaType;
    }

    private String describe(d_Attribute attribute)
    {
        return "attribute " + attribute;
    }

    /** The attribute's current value (a persistent object is fetched first). */
    Object read(d_Attribute attribute)
    {
        if (object == null)
            throw new ObjyRuntimeException("No object");
        if (attribute.field == null)
            throw new AttributeTypeError(describe(attribute) + " has no stored value in this process (no Java class)");
        if (object instanceof ooObj)
            ((ooObj) object).fetch();
        try
        {
            return attribute.field.get(object);
        }
        catch (IllegalAccessException e)
        {
            throw new ObjyRuntimeException("Cannot read " + describe(attribute) + ": " + e);
        }
        catch (IllegalArgumentException e)
        {
            throw new ObjyRuntimeException("Cannot read " + describe(attribute) + " of a "
                                           + object.getClass().getName());
        }
    }

    /** Sets the attribute (a persistent object is marked modified first). */
    void write(d_Attribute attribute, Object value)
    {
        if (object == null)
            throw new ObjyRuntimeException("No object");
        if (attribute.field == null)
            throw new AttributeTypeError(describe(attribute) + " has no stored value in this process (no Java class)");
        if (object instanceof ooObj)
            ((ooObj) object).markModified();
        try
        {
            attribute.field.set(object, value);
        }
        catch (IllegalAccessException e)
        {
            throw new ObjyRuntimeException("Cannot write " + describe(attribute) + ": " + e);
        }
        catch (IllegalArgumentException e)
        {
            throw new AttributeTypeError("Cannot write a " + (value == null ? "null" : value.getClass().getName())
                                         + " into " + describe(attribute));
        }
    }
}
