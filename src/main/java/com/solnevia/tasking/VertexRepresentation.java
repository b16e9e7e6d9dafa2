package com.solnevia.tasking;

import com.google.common.base.Strings;
import com.solnevia.Vertex;
import com.solnevia.impl.plugins.pbp.pipelining.tasks.RepresentClass;

/**
 * This class provides a means to represent a single vertex.  The {@link RepresentClass} creation mechanism is generic an
 * can represent an indeterminate number of vertices.  Use of this class allows the developer to mutate a single vertex.
 */
public class VertexRepresentation extends RepresentClass {

	public VertexRepresentation(RepresentVertexId id) {
		// Passes no existing vertex. Key-based identifiers pass id 0, and id-based identifiers
		// pass a null key and value.
		super(id.getVertexClass(), id.getId(), id.getPrimaryFieldName(), id.getPrimaryFieldValue(), null);
	}
	
	public VertexRepresentation(RepresentVertexId id, String creationClassName, String creationFieldName, String creationFieldValue) {
		// Empty creation strings become null, so "" and null are handled the same.
		super(id.getVertexClass(), id.getId(), id.getPrimaryFieldName(), id.getPrimaryFieldValue(), null,
				Strings.emptyToNull(creationClassName), Strings.emptyToNull(creationFieldName), Strings.emptyToNull(creationFieldValue));
	}

	public VertexRepresentation(RepresentVertexId id, Vertex existing) {
		super(id.getVertexClass(), id.getId(), id.getPrimaryFieldName(), id.getPrimaryFieldValue(), existing);
	}
	
	/**
	 * These overrides only narrow the return type for chaining. Unlike EdgeRepresentation, they
	 * are not final, so subclasses may replace them.
	 */
	@Override
	public VertexRepresentation setValueOnCreate(String name, Object value) {
		return (VertexRepresentation)super.setValueOnCreate(name, value);
	}

	@Override
	public VertexRepresentation setValueOnUpdate(String name, Object value) {
		return (VertexRepresentation)super.setValueOnUpdate(name, value);
	}

	@Override
	public VertexRepresentation addToValueOnUpdate(String name, Number number) {
		return (VertexRepresentation)super.addToValueOnUpdate(name, number);
	}
	
	/**
	 * Only vertices have this naming step; EdgeRepresentation has no counterpart.
	 */
	@Override
	public VertexRepresentation nameVertex() {
		return (VertexRepresentation)super.nameVertex();
	}
}
