package com.solnevia.impl.schema;

import com.objy.as.app.d_Class;

/**
 * Names and type id of one vertex or edge class in the schema. The values are read from the
 * d_Class once, when the instance is made.
 */
public class ElementType {

	private String _className;
	private String _fullClassName;
	private long _typeId;

	public ElementType(d_Class objyClass) {
		_className = objyClass.name();
		_typeId = objyClass.type_number();
		_fullClassName = SchemaManager.getClassNameForTypeId(_typeId);
	}

	/**
	 * @return the simple class name, without package.
	 */
	public String getClassName() {
		return _className;
	}

	/**
	 * @return the Java class name, with package.
	 */
	public String getFullClassName() {
		return _fullClassName;
	}

	/**
	 * @return the schema type id, as used by SchemaUtilities.
	 */
	public long getTypeId() {
		return _typeId;
	}
}
