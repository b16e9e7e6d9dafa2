/*
 * Persistent base for view operations, holding a type id and an optional predicate. Subclasses
 * supply apply, which replays the operation on an RA GraphView. The setters are private, so the
 * values are fixed at construction, and each getter calls fetch before reading.
 */
package com.solnevia.navigation.impl;

import com.solnevia.navigation.GraphViewOperation;
import com.objy.db.app.ooObj;
import com.objy.ra.GraphView;

public abstract class GraphViewOperationImpl extends ooObj implements GraphViewOperation {
	
	// Instance Variables
	private long   _typeId;
	/**
	 * Null when the operation was created without a predicate.
	 */
	private String _predicate = null;
	
	public GraphViewOperationImpl(long typeId, String predicate) {
		setTypeId(typeId);
		setPredicate(predicate);
		}

	/**
	 * @see com.solnevia.navigation.GraphViewOperation#getTypeId()
	 */
	@Override
	public long getTypeId() {
		fetch();
		return _typeId;
	}

	/**
	 * @see com.solnevia.navigation.GraphViewOperation#getPredicate()
	 */
	@Override
	public String getPredicate() {
		fetch();
		return _predicate;
	}
	
	/**
	 * Each subclass applies its include or exclude using the stored type id and predicate.
	 */
	abstract public void apply(GraphView view);
	
	private void setTypeId(long typeId) {
		_typeId = typeId;
	}
	
	private void setPredicate(String predicate) {
		_predicate = predicate;
	}
	

} // EOF GraphViewOperationImpl
