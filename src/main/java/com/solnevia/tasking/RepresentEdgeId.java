package com.solnevia.tasking;

import com.google.common.base.Strings;
import com.solnevia.BaseEdge;
import com.solnevia.EdgeKind;

/**
 * This class is used to identify an edge during the entire lifecycle of a task and when representing an edge.
 */
public class RepresentEdgeId {

	/**
	 * Each constructor fills one mode: an id, or a kind and weight with an optional primary key
	 * pair. Fields a mode does not use stay null or 0.
	 */
	private Class<? extends BaseEdge> _edgeClass;

	private String _primaryKey = null;

	private Object _primaryValue = null;

	private EdgeKind _kind;

	private short _weight;

	/**
	 * 0 means the edge is not identified by id. The id constructor rejects 0 and negatives such as
	 * -1.
	 */
	private long _id = 0;

	/**
	 * This constructor identifies an edge by its identifier.
	 * 
	 * @param edgeClass The edge class of the edge being represented.
	 * @param id The object identifier of the edge being represented.
	 */
	public RepresentEdgeId(Class<? extends BaseEdge> edgeClass, long id) {

		if (edgeClass == null) {
			throw new IllegalArgumentException("The edge class must be non-null.");
		}

		_edgeClass = edgeClass;

		if (id <= 0L) {
			throw new IllegalArgumentException("The edge identifier must be greater than 0.");
		}

		_id = id;
	}

	/**
	 * This constructor identifies an edge by its edge class, kind and weight.
	 * 
	 * @param edgeClass The edge class.
	 * @param kind An non-null edge kind.
	 * @param weight The edge weight.
	 */
	public RepresentEdgeId(Class<? extends BaseEdge> edgeClass, EdgeKind kind, short weight) {

		if (edgeClass == null) {
			throw new IllegalArgumentException("The edge class must be non-null.");
		}

		_edgeClass = edgeClass;

		if (kind == null) {
			throw new IllegalArgumentException("The edge weight must be non-null.");
		}

		_kind = kind;
		_weight = weight;
	}

	/**
	 * This constructor identifies an edge by a base edge class and a unique primary key field and value combination.
	 * 
	 * @param edgeClass The base edge class that will be inspected during initial fetch for an edge that matches the primary
	 *            key and value pair.
	 * @param primaryKey The primary key field name.
	 * @param primaryValue The primary key field value.
	 * @param kind An non-null edge kind.
	 * @param weight The edge weight.
	 */
	public RepresentEdgeId(Class<? extends BaseEdge> edgeClass, String primaryKey, Object primaryValue, EdgeKind kind, short weight) {

		// The class and kind are checked first, so a null kind fails before the key or value are
		// examined.
		this(edgeClass, kind, weight);

		if (Strings.isNullOrEmpty(primaryKey)) {
			throw new IllegalArgumentException("The primary key [" + primaryKey + "] must be non-null and non-empty.");
		}

		if (primaryValue == null) {
			throw new IllegalArgumentException("The primary value [" + primaryValue + "] must be non-null");
		}

		// Only String, Integer and Long are accepted. Short 7 or Double 7.0 is rejected even
		// though it is numeric.
		if (primaryValue instanceof String) {
			/* NOP */
		} else if (primaryValue instanceof Integer) {
			/* NOP */
		} else if (primaryValue instanceof Long) {
			/* NOP */
		} else {
			throw new IllegalArgumentException("The primary value [" + primaryValue + "] must be of type: String, Integer or Long.");
		}

		// The key pair is stored only after every check has passed.
		_primaryKey = primaryKey;
		_primaryValue = primaryValue;
	}

	protected long getId() {
		return _id;
	}

	protected Class<? extends BaseEdge> getEdgeClass() {
		return _edgeClass;
	}

	protected String getPrimaryKeyField() {
		return _primaryKey;
	}

	protected Object getPrimaryKeyValue() {
		return _primaryValue;
	}

	protected EdgeKind getEdgeKind() {
		return _kind;
	}

	protected short getEdgeWeight() {
		return _weight;
	}
}
