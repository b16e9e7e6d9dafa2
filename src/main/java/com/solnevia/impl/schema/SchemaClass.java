/*
 * Wraps one database class description and gives name-based, typed access to the properties of its
 * instances. The constructor gathers the class's own and inherited attributes into a name map,
 * leaving out those declared in a "solnevia_impl" namespace. Every lookup, get, set and type query
 * goes through that map. getProperty and setProperty branch on the attribute's schema type: basic
 * types travel as Numeric_Value and are converted to or from Java boxed types, string types go
 * through String_Value, and any other type is refused. getPropertyType maps a schema type to a
 * Java class name without needing an instance.
 */
package com.solnevia.impl.schema;

import com.google.common.collect.ImmutableSortedSet;
import com.solnevia.GraphException;
import com.solnevia.InvalidOperationException;
import com.objy.as.AttributeTypeError;
import com.objy.as.app.Basic_Type;
import com.objy.as.app.Class_Object;
import com.objy.as.app.Numeric_Value;
import com.objy.as.app.Optimized_String_Value;
import com.objy.as.app.String_Value;
import com.objy.as.app.VArray_Basic_Type;
import com.objy.as.app.d_Attribute;
import com.objy.as.app.d_Class;
import com.objy.as.app.d_Ref_Type;
import com.objy.as.app.d_Type;
import com.objy.as.app.ooBaseType;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * The attribute map is filled only in the constructor and never changed afterwards, so the name
 * sets and lookups reflect the schema as it was when this object was built.
 */
public class SchemaClass {
	
	private long _typeId = 0;
	private d_Class _objyClass = null;
	/**
	 * Keyed by attribute name; if an own and an inherited attribute share a name, put keeps
	 * whichever the iterator returns last.
	 */
	private HashMap<String, d_Attribute> _attributeMap;
	
	public SchemaClass(d_Class objyClass) {
		_attributeMap = new HashMap<String, d_Attribute>();
		_objyClass = objyClass;
		// The type number is read once here and cached, so later getTypeId calls do not touch the
		// schema.
		_typeId = objyClass.type_number();
		
		for (Iterator<d_Attribute> iter = objyClass.attributes_plus_inherited(); iter.hasNext(); ) {
			d_Attribute attr = iter.next();
			// Attributes declared in an "solnevia_impl" class are left out, so get, set,
			// hasAttribute and the name sets all treat them as nonexistent.
			if ( isInternalAttribute(attr) == false ) {
				_attributeMap.put(attr.name(), attr);
			}
		}
	}



	/*
	 * Returns the value of a named property of the instance
	 * Property values may be any of the following: String, int, long, float, double, and all other
	 * native numeric types.
	 */
	public Object getProperty(Class_Object instance, String name) {
		Object rv = null;
		// A null result covers both unknown names and internal attributes filtered out in the
		// constructor; both end in ATTRIBUTE_NONEXISTENT.
		d_Attribute attr = getAttribute(name);
		if (attr != null) {
			// attribute exist - get 
			d_Type atype = attr.type_of();
			if (atype.is_basic_type()) {
				// property is numeric
				Numeric_Value value = instance.nget_numeric(name);
				// getNumeric also returns null for base types it does not map, such as ooCHAR32,
				// so the type is checked again below to tell those apart from an unset value.
				rv = getNumeric(value);
				// An unset boxed property (ooNONE) reads as null; other unmapped types are refused.
				if (rv == null && value.type() != ooBaseType.ooNONE) {
					throw InvalidOperationException.ATTRIBUTE_NOT_SUPPORTED(name);
				}
			} else if (atype.is_string_type()) {
				// property is string
				rv = getStringValue(instance.nget_string(name));
			} else {
				// property is of a type that is not supported
				throw InvalidOperationException.TYPE_NOT_SUPPORTED(name, atype.name());
			}
		} else {
			throw InvalidOperationException.ATTRIBUTE_NONEXISTENT(name);
		}
		return rv;
	}

	/* Sets the instance's property value identified by name and of a supported type (see get)
	 * 
	 */
	public void setProperty(Class_Object instance, String name, Object value) {
		d_Attribute attr = getAttribute(name);
		if (attr != null) {
			// attribute exists - set
			d_Type atype = attr.type_of();
			if (atype.is_basic_type()) {
				// property is numeric
				if (value == null) {
					// Reads may return null for an ooNONE value, but writes through this path
					// never create that state.
					throw new IllegalArgumentException("Value type properties cannot be set to null");
				}
				// The Numeric_Value is chosen from the Java boxed type of value, not from the
				// attribute's declared type; a mismatch surfaces from nset_numeric and is
				// converted inside setNumeric.
				setNumeric(instance, name, value);
			} else if (atype.is_string_type()) {
				try {
					// A null value passes the cast and is handed to set unchanged; only a
					// non-String object triggers the ClassCastException below.
					instance.nget_string(name).set((String)value);
				} catch (ClassCastException e) {
					throw new IllegalArgumentException("attempted to set String property with non-String value");
				}
			} else {
				// property is of a type that is not supported
				throw InvalidOperationException.TYPE_NOT_SUPPORTED(name, atype.name());
			}
		} else {
			throw InvalidOperationException.ATTRIBUTE_NONEXISTENT(name);
		}

	}
	
	public long getTypeId() {
		return _typeId;
	}
	
	public d_Class getObjyClass() {
		return _objyClass;
	}
	
	/**
	 * A read-only live view of the map's keys, in hash order.
	 */
	public Set<String> getPropertyNames() {
		return Collections.unmodifiableSet(_attributeMap.keySet());
	}
	
	/**
	 * A sorted copy in natural String order; unlike getPropertyNames it is a snapshot, not a view.
	 */
	public Set<String> getSortedPropertyNames() {
		return ImmutableSortedSet.copyOf(_attributeMap.keySet());
	}
	
	/**
	 * Returns null for unknown or internal names, so callers must check before dereferencing.
	 */
	public d_Attribute getAttribute(String name) {
		return _attributeMap.get(name);
	}
	
	public boolean hasAttribute(String name) {
		return _attributeMap.containsKey(name);
	}
	
	/**
	 * Internal means declared in a class whose namespace is exactly "solnevia_impl"; a class with
	 * no namespace always counts as user-visible.
	 */
	private boolean isInternalAttribute(d_Attribute attr) {
		d_Class c = attr.defined_in_class();
		String namespace = c.namespace_name();
		if (namespace == null) return false;
		return (namespace.equals("solnevia_impl"));
	}
	

	// Convert the specified Numeric value to a primitive form and return in a
	// boxing (object) type.
	private Object getNumeric(Numeric_Value value) {
		// Unsigned base types map to the signed Java box of the same width; for example, an
		// ooUINT16 is read through shortValue into a Short.
		Object rv = null;
		ooBaseType btype = value.type();
		if (btype == ooBaseType.ooNONE) {
			rv = null;
		} else if (btype == ooBaseType.ooBOOLEAN) {
			rv = new Boolean(value.booleanValue());
		} else if (btype == ooBaseType.ooINT16 || btype == ooBaseType.ooUINT16) {
			rv = new Short(value.shortValue());
		} else if (btype == ooBaseType.ooINT32 || btype == ooBaseType.ooUINT32) {
			rv = new Integer(value.intValue());
		} else if (btype == ooBaseType.ooINT64 || btype == ooBaseType.ooUINT64) {
			rv = new Long(value.longValue());
		} else if (btype == ooBaseType.ooFLOAT32) {
			rv = new Float(value.floatValue());
		} else if (btype == ooBaseType.ooFLOAT64) {
			rv = new Double(value.doubleValue());
		} else if (btype == ooBaseType.ooCHAR || btype == ooBaseType.ooCHAR16) {
			rv = new Character(value.charValue());
		} else if (btype == ooBaseType.ooINT8 || btype == ooBaseType.ooUINT8) {
			rv = new Byte(value.byteValue());
		}
		
		return rv;
	}

	/**
	 * Optimized strings are wrapped in Optimized_String_Value before toString; utf8 and vstring
	 * values use toString directly; other kinds return null.
	 */
	private Object getStringValue(String_Value value) {
		String rv = null;
		if (value.is_optimized_string() ) {
			rv = new Optimized_String_Value(value).toString();
		} else if (value.is_utf8string()) {
			rv = value.toString();
		} else if (value.is_vstring()) {
			rv = value.toString();
		} else if (value.is_ststring()) {			
		}
		return rv;
	}

	// value must be an instance of one of:
	//   Boolean
	//   Character
	//   Byte
	//   Short
	//   Integer
	//   Long
	//   Float
	//   Double
	//
	// if value is none of the above an IllegalArgumentException is raised.
	private void setNumeric(Class_Object obj, String name, Object value) {
		// The instanceof checks test mutually exclusive box types, so their order does not change
		// which branch runs.
		try {
			if (value instanceof Boolean) {
				Boolean b = (Boolean)value;
				obj.nset_numeric(name, new Numeric_Value(b.booleanValue()));
			} else if (value instanceof Integer) {
				Integer i = (Integer)value;
				obj.nset_numeric(name, new Numeric_Value(i.intValue()));
			} else if (value instanceof Long) {
				Long l = (Long)value;
				obj.nset_numeric(name, new Numeric_Value(l.longValue()));
			} else if (value instanceof Float) {
				Float f = (Float)value;
				obj.nset_numeric(name, new Numeric_Value(f.floatValue()));
			} else if (value instanceof Double) {
				Double d = (Double)value;
				obj.nset_numeric(name, new Numeric_Value(d.doubleValue()));
			} else if (value instanceof Short) {
				Short s = (Short)value;
				obj.nset_numeric(name, new Numeric_Value(s.shortValue()));
			} else if (value instanceof Character) {
				Character c = (Character)value;
				obj.nset_numeric(name, new Numeric_Value(c.charValue()));
			} else if (value instanceof Byte) {
				Byte b = (Byte)value;
				obj.nset_numeric(name, new Numeric_Value(b.byteValue()));
			} else {
				throw new IllegalArgumentException("value is not instance of a supported type");
			}
		} catch (AttributeTypeError e) {
			throw new IllegalArgumentException("value is not the correct type for property");
		}
		
	}



    /**
     * Returns binary class names from Class.getName; for example, a varray of ooINT64 yields
     * "[Ljava.lang.Long;" and a plain ooINT64 yields "java.lang.Long".
     */
    public String getPropertyType(String propertyName)
            throws GraphException
    {
        String typeName = null;
        
        d_Attribute attr = getAttribute(propertyName);
        if (attr == null)
        throw new GraphException("Property not found: " 
                + propertyName);
        
        d_Type vtype = attr.type_of();
        
        // handle string type
        if (vtype.is_string_type()) return String.class.getName();
        
        // basic and varray basic types
        if (vtype.is_basic_type() || vtype.is_varray_basic_type())
        {
            // Plain basic and varray-of-basic attributes share one branch chain; isArray alone
            // decides between the element class and its array class.
            boolean isArray = false;
            ooBaseType baseType = null;
            if (vtype.is_basic_type())
            {
                baseType = ((Basic_Type)vtype).base_type();
            }
            else
            {
                baseType 
                        = ((VArray_Basic_Type)vtype).element_base_type();
                isArray = true;
            }
            
            // All three character widths, ooCHAR, ooCHAR16 and ooCHAR32, are reported as
            // Character.
            if (baseType.equals(ooBaseType.ooBOOLEAN))
            {
                typeName = isArray ? Boolean[].class.getName()
                        : Boolean.class.getName();
            }
            else if (baseType.equals(ooBaseType.ooCHAR))
            {
                typeName = isArray ? Character[].class.getName()
                        : Character.class.getName();
            }
            else if (baseType.equals(ooBaseType.ooCHAR16))
            {
                typeName = isArray ? Character[].class.getName()
                        : Character.class.getName();
            }
            else if (baseType.equals(ooBaseType.ooCHAR32))
            {
                typeName = isArray ? Character[].class.getName()
                        : Character.class.getName();
            }
            else if (baseType.equals(ooBaseType.ooFLOAT32))
            {
                typeName = isArray ? Float[].class.getName()
                        : Float.class.getName();
            }
            else if (baseType.equals(ooBaseType.ooFLOAT64))
            {
                typeName = isArray ? Double[].class.getName()
                        : Double.class.getName();
            }
            else if (baseType.equals(ooBaseType.ooINT16))
            {
                typeName = isArray ? Short[].class.getName()
                        : Short.class.getName();
            }
            else if (baseType.equals(ooBaseType.ooINT32))
            {
                typeName = isArray ? Integer[].class.getName()
                        : Integer.class.getName();
            }
            else if (baseType.equals(ooBaseType.ooINT64))
            {
                typeName = isArray ? Long[].class.getName()
                        : Long.class.getName();
            }
            else if (baseType.equals(ooBaseType.ooINT8))
            {
                typeName = isArray ? Byte[].class.getName()
                        : Byte.class.getName();
            }
            else if (baseType.equals(ooBaseType.ooNONE))
            {
                // An ooNONE base type has no Java equivalent, so the lookup fails instead of
                // returning a name.
                throw new GraphException("Property type cannot be identified: " 
                        + propertyName);
            }
            else if (baseType.equals(ooBaseType.ooUINT16))
            {
                // Unsigned 16, 32 and 64-bit types are reported with the signed box of the same
                // width.
                typeName = isArray ? Short[].class.getName()
                        : Short.class.getName();
            }
            else if (baseType.equals(ooBaseType.ooUINT32))
            {
                typeName = isArray ? Integer[].class.getName()
                        : Integer.class.getName();
            }
            else if (baseType.equals(ooBaseType.ooUINT64))
            {
                typeName = isArray ? Long[].class.getName()
                        : Long.class.getName();
            }
            else if (baseType.equals(ooBaseType.ooUINT8))
            {
                // ooUINT8 is reported as Short, while ooINT8 is reported as Byte.
                typeName = isArray ? Short[].class.getName()
                        : Short.class.getName();
            }
            else
            {
                throw new GraphException("Property type cannot be identified: " 
                        + propertyName);
            } 
        }
        // ref types
        else if (vtype.is_ref_type())
        {
            // Reference types are recognised by the referenced type's schema name; the names below
            // map to Java array classes or Date.
            d_Type refType 
                    = ((d_Ref_Type)vtype).referenced_type();
            if (refType.name().equals("oojArrayOfInt64"))
            {
                typeName = Long[].class.getName();
            }
            else if (refType.name().equals("oojArrayOfInt16"))
            {
                typeName = Short[].class.getName();
            }
            else if (refType.name().equals("oojArrayOfInt32"))
            {
                typeName = Integer[].class.getName();
            }
            else if (refType.name().equals("oojArrayOfDouble"))
            {
                typeName = Double[].class.getName();
            }
            else if (refType.name().equals("oojArrayOfFloat"))
            {
                typeName = Float[].class.getName();
            }
            else if (refType.name().equals("oojArrayOfCharacter"))
            {
                typeName = Character[].class.getName();
            }
            else if (refType.name().equals("oojArrayOfBoolean"))
            {
                typeName = Boolean[].class.getName();
            }
            else if (refType.name().equals("oojDate"))
            {
                typeName = Date.class.getName();
            }
            else
            {
                // Any other reference falls back to the schema name, with oojArrayOfObject as the
                // one further special case.
                typeName = refType.name();
                if (typeName.equals("oojArrayOfObject"))
                {
                    typeName = Object[].class.getName();
                }else{
                    // The cast assumes the referenced type is a class; with namespace "a_b" and
                    // class "Node" the result is "a.b.Node", and a null or empty namespace keeps
                    // the bare class name.
                    d_Class rclass = (d_Class) refType;
                    String name = rclass.namespace_name();
                    if(name != null && !name.isEmpty())
                    {
                        typeName = name.replaceAll("_", ".") + "." + rclass.name();
                    }
                }
            }
        }
        
        // typeName stays null only when the type is none of string, basic, varray of basic or
        // reference.
        if (typeName != null) return typeName;
        throw new GraphException("Property type cannot be identified: " 
                + propertyName);
    }

}
