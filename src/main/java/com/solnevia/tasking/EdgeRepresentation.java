package com.solnevia.tasking;

import com.google.common.base.Strings;
import com.solnevia.Edge;
import com.solnevia.EdgeKind;
import com.solnevia.impl.plugins.pbp.pipelining.tasks.RepresentClass;

/**
 * This class provides a means to represent ideally a single edge.  The {@link RepresentClass} creation mechanism is
 * generic an can represent an indeterminate number of edges.  Use of this class allows the developer to mutate a
 * single edge.
 */
public class EdgeRepresentation extends RepresentClass {

	/**
	 * Kind and weight are copied from the identifier at construction, and no setter exists.
	 */
	private EdgeKind _kind = null;

	private short _weight = 0;

	public EdgeRepresentation(RepresentEdgeId id) {
		// Passes no existing edge. Fields that the identifier's mode leaves unset arrive as null
		// or 0; for example, an id-based identifier has a null kind and weight 0.
		super(id.getEdgeClass(), id.getId(), id.getPrimaryKeyField(), id.getPrimaryKeyValue(), null);

		_kind = id.getEdgeKind();
		_weight = id.getEdgeWeight();
	}

	public EdgeRepresentation(RepresentEdgeId id, String creationClassName, String creationFieldName, String creationFieldValue) {
		// Empty creation strings become null, so "" and null are handled the same.
		super(id.getEdgeClass(), id.getId(), id.getPrimaryKeyField(), id.getPrimaryKeyValue(), null, Strings.emptyToNull(creationClassName),
				Strings.emptyToNull(creationFieldName), Strings.emptyToNull(creationFieldValue));

		_kind = id.getEdgeKind();
		_weight = id.getEdgeWeight();
	}

	public EdgeRepresentation(RepresentEdgeId id, Edge existing) {
		super(id.getEdgeClass(), id.getId(), id.getPrimaryKeyField(), id.getPrimaryKeyValue(), existing);

		_kind = id.getEdgeKind();
		_weight = id.getEdgeWeight();
	}
	
	/**
	 * These overrides only narrow the return type so chained calls stay typed. They are final
	 * here.
	 */
	@Override
	public final EdgeRepresentation setValueOnCreate(String name, Object value) {
		return (EdgeRepresentation)super.setValueOnCreate(name, value);
	}

	@Override
	public final EdgeRepresentation setValueOnUpdate(String name, Object value) {
		return (EdgeRepresentation)super.setValueOnUpdate(name, value);
	}

	@Override
	public final EdgeRepresentation addToValueOnUpdate(String name, Number number) {
		return (EdgeRepresentation)super.addToValueOnUpdate(name, number);
	}
	
	public EdgeKind getKind() {
		return _kind;
	}

	public short getWeight() {
		return _weight;
	}
}
