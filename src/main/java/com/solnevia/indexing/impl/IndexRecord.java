/*
 * Persists one index definition as an ooObj: index name, class name, field name and a short code
 * for the field's type. The public constructor stores the three names and then derives the type
 * code from the schema, rejecting unsupported fields with GraphRuntimeException. Getters call
 * fetch() before reading a field and setters call markModified() before writing one, so reads see
 * stored data and writes are flagged for saving.
 */
package com.solnevia.indexing.impl;

import com.solnevia.GraphRuntimeException;
import com.objy.as.app.Basic_Type;
import com.objy.as.app.d_Attribute;
import com.objy.as.app.d_Class;
import com.objy.as.app.d_Module;
import com.objy.as.app.d_Ref_Type;
import com.objy.as.app.d_Type;
import com.objy.as.app.ooBaseType;
import com.objy.db.app.ooObj;

import java.util.Iterator;

public class IndexRecord extends ooObj 
{
	private String indexName;
	private String className;
	private String fieldName;
	private short fieldType;
	
	//FIELD TYPE CONSTANTS
	public static transient final short STRING_FIELD_TYPE = 1;
	public static transient final short INT_FIELD_TYPE = 2;
	public static transient final short LONG_FIELD_TYPE = 3; 
	public static transient final short DOUBLE_FIELD_TYPE = 4;
	public static transient final short SHORT_FIELD_TYPE = 5;
	public static transient final short FLOAT_FIELD_TYPE = 6;
	public static transient final short BOOLEAN_FIELD_TYPE = 7;
	public static transient final short DATE_FIELD_TYPE = 8;
	
	/**
	 *  Constructor to be used by Objy internally, not intended for public use
	 */
	protected IndexRecord()
	{
		
	}
	
	public IndexRecord(String indexName, String className, String fieldName)
	{
		setIndexName(indexName);
		setClassName(className);
		setFieldName(fieldName);
		// Must run after the setters above, since it reads className and fieldName to resolve the
		// attribute.
		checkAndSetFieldType();
	}
	
	private void checkAndSetFieldType()
	{
		d_Module top_level = d_Module.top_level();
		
		d_Attribute attr = top_level.resolve_class(className).resolve_attribute(fieldName);
		
		if(attr == null)
		{
			// The class itself does not declare the attribute, so its base classes are searched,
			// stopping at the first one that declares it.
			Iterator<d_Class> it = top_level.resolve_class(className).base_classes_plus_inherited();
			while(it.hasNext() && attr == null)
			{
				d_Class nextClass = it.next();
				attr = nextClass.resolve_attribute(fieldName);
			}
		}
		
		if(attr == null)
		{
			throw new GraphRuntimeException("The field " + className + "." + fieldName + " is not supported for indexing"); 
		}
		
		d_Type type = attr.type_of();
		
		// Strings map to STRING_FIELD_TYPE. Among basic types, only 32-, 64- and 16-bit integers
		// and 32- and 64-bit floats are accepted, so an ooINT64 field becomes LONG_FIELD_TYPE (3),
		// and any other basic type is rejected.
		if(type.is_string_type())
		{
			setFieldType(STRING_FIELD_TYPE);
		}
		else if(type.is_basic_type())
		{
			Basic_Type newType = (Basic_Type)type;
			
			if(newType.base_type() == ooBaseType.ooINT32)
			{
				setFieldType(INT_FIELD_TYPE);
			}
			else if(newType.base_type() == ooBaseType.ooINT64)
			{
				setFieldType(LONG_FIELD_TYPE);
			}
			else if(newType.base_type() == ooBaseType.ooINT16)
			{
				setFieldType(SHORT_FIELD_TYPE);
			}
			else if(newType.base_type() == ooBaseType.ooFLOAT32)
			{
				setFieldType(FLOAT_FIELD_TYPE);
			}
			else if(newType.base_type() == ooBaseType.ooFLOAT64)
			{
				setFieldType(DOUBLE_FIELD_TYPE);
			}
			else
			{
				throw new GraphRuntimeException("The field " + className + "." + fieldName + " is not supported for indexing"); 
			}
		}
		else if(type.is_ref_type())
		{
			d_Ref_Type ref_type = (d_Ref_Type)type;
			// A reference is accepted only when its target type number equals the shape number of
			// the oojDate class.
			if(ref_type.referenced_type().type_number() == top_level.resolve_class("oojDate").shape_number())
			{
				setFieldType(DATE_FIELD_TYPE);
			}
			else
			{
				throw new GraphRuntimeException("The field " + className + "." + fieldName + " is not supported for indexing"); 
			}
		}
		else
		{
			throw new GraphRuntimeException("The field " + className + "." + fieldName + " is not supported for indexing"); 
		}
	}
	

	public String getIndexName() {
		// Loads the persistent state before the field is read.
		fetch();
		return indexName;
	}

	public void setIndexName(String indexName) {
		// Flags the object as changed before the assignment.
		markModified();
		this.indexName = indexName;
	}

	public String getClassName() {
		fetch();
		return className;
	}

	public void setClassName(String className) {
		markModified();
		this.className = className;
	}

	public String getFieldName() {
		fetch();
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		markModified();
		this.fieldName = fieldName;
	}

	public void setFieldType(short fieldType) {
		markModified();
		this.fieldType = fieldType;
	}
	
	public short getFieldType() {
		fetch();
		return fieldType;
	}

}
