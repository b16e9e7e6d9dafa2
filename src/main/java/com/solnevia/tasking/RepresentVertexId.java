package com.solnevia.tasking;

import com.google.common.base.Strings;
import com.solnevia.BaseVertex;

/**
 * This class is used to identify a vertex during the entire lifecycle of a task and when representing a vertex.
 */
public class RepresentVertexId {

	private Class<? extends BaseVertex> _vertexClass;

	/**
	 * These stay null for id-based identifiers and are passed on as null by VertexRepresentation.
	 */
	private String _primaryKey;

	private Object _primaryValue;

	/**
	 * This stays 0 for key-based identifiers. The id constructor requires a value above 0.
	 */
	private long _id;

	/**
	 * This constructor identifies a vertex by its identifier.
	 * 
	 * @param vertexClass The vertex class of the vertex being represented.
	 * @param id The object identifier of the vertex being represented.
	 */
	public RepresentVertexId(Class<? extends BaseVertex> vertexClass, long id) {

		if (vertexClass == null) {
			throw new IllegalArgumentException("The vertex class must be non-null.");
		}

		_vertexClass = vertexClass;

		if (id <= 0L) {
			throw new IllegalArgumentException("The vertex identifier must be greater than 0.");
		}

		_id = id;
	}

	/**
	 * This constructor identifies a vertex by a base vertex class and a unique primary key field and value combination.
	 * 
	 * @param vertexClass The base vertex class that will be inspected during initial fetch for a vertex that matches the
	 *            primary key and value pair.
	 * @param primaryKey The primary key field name.
	 * @param primaryValue The primary key field value.
	 */
	public RepresentVertexId(Class<? extends BaseVertex> vertexClass, String primaryKey, Object primaryValue) {

		if (vertexClass == null) {
			throw new IllegalArgumentException("The vertex class cannot be null.");
		}

		if (Strings.isNullOrEmpty(primaryKey)) {
			throw new IllegalArgumentException("The primary key [" + primaryKey + "] must be non-null and non-empty.");
		}

		if (primaryValue == null) {
			throw new IllegalArgumentException("The primary value [" + primaryValue + "] must be non-null");
		}

		// Value types match RepresentEdgeId: a Long 7L passes, but a Short 7 throws.
		if (primaryValue instanceof String) {
			/* NOP */
		} else if (primaryValue instanceof Integer) {
			/* NOP */
		} else if (primaryValue instanceof Long) {
			/* NOP */
		} else {
			throw new IllegalArgumentException("The primary value [" + primaryValue + "] must be of type: String, Integer or Long.");
		}

		_vertexClass = vertexClass;
		_primaryKey = primaryKey;
		_primaryValue = primaryValue;
	}

	public Class<? extends BaseVertex> getVertexClass() {
		return _vertexClass;
	}

	/**
	 * This is protected, unlike the other getters, so only this package and subclasses can read
	 * the id.
	 */
	protected long getId() {
		return _id;
	}

	public String getPrimaryFieldName() {
		return _primaryKey;
	}

	public Object getPrimaryFieldValue() {
		return _primaryValue;
	}
}
