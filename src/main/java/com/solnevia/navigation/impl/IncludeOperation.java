/*
 * Stored view operation that, when applied, includes its type id under its predicate in an RA
 * GraphView; getType reports INCLUDE.
 */
package com.solnevia.navigation.impl;

import com.objy.ra.GraphView;

public class IncludeOperation extends GraphViewOperationImpl {

	public IncludeOperation(long typeId, String predicate) {
		super(typeId, predicate);

	}

	/* (non-Javadoc)
	 * @see com.solnevia.navigation.impl.GraphViewOperationImpl#apply(com.objy.ra.GraphView)
	 */
	@Override
	public void apply(GraphView view) {
		
		// Each getter below fetches again as well.
		fetch();
		view.includeClass(this.getTypeId(), this.getPredicate());
	}

	@Override
	public OperationType getType() {
		return OperationType.INCLUDE;
	}

}
