/*
 * Stored view operation that, when applied, excludes its type id under its predicate from an RA
 * GraphView; getType reports EXCLUDE.
 */
package com.solnevia.navigation.impl;

import com.objy.ra.GraphView;

public class ExcludeOperation extends GraphViewOperationImpl {

	public ExcludeOperation(long typeId, String predicate) {
		super(typeId, predicate);
	}

	/* (non-Javadoc)
	 * @see com.solnevia.navigation.impl.GraphViewOperationImpl#apply(com.objy.ra.GraphView)
	 */
	@Override
	public void apply(GraphView view) {
	
		// The getters fetch the stored object before reading its fields.
		view.excludeClass(getTypeId(), getPredicate());

	}

	@Override
	public OperationType getType() {
		return OperationType.EXCLUDE;
	}

}
