/*
 * Turns a Qualifier into an iteration filter over edge handles. Each edge is wrapped, together
 * with its peer vertex, as a one-hop path, and the edge passes when the qualifier accepts that
 * path.
 */
package com.solnevia.navigation.impl;

import com.solnevia.EdgeHandle;
import com.solnevia.impl.util.IterationFilter;
import com.solnevia.navigation.Path;
import com.solnevia.navigation.Qualifier;

public class EdgeQualifierFilter extends IterationFilter<EdgeHandle> {
	
	// Instance Variables 
	private Qualifier _qualifier = null;
	
	//*****************************************************************************
	// Method: EdgeQualifierFilter()
	//*****************************************************************************
	public EdgeQualifierFilter(Qualifier  qualifier) {
		super();
		_qualifier = qualifier;
	}

	/* (non-Javadoc)
	 * @see com.solnevia.impl.util.IterationFilter#passes(java.lang.Object)
	 */
	@Override
	public boolean passes(EdgeHandle itemInQuestion) {
		// The path holds only this edge hop, with no origin hop before it.
		Path toTheTargetVertex = new BasicPath();
		// BasicHop throws INVALID_HOP_DATA if getPeer returns null.
		toTheTargetVertex.add(new BasicHop(itemInQuestion, itemInQuestion.getPeer()));
		boolean qualifierResult = _qualifier.qualify(toTheTargetVertex);
		return (qualifierResult);
	}

} // EOF    EdgeQualifierFilter
