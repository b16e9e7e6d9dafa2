/*
 * Stores an ordered list of include and exclude class operations as a persistent object, and
 * replays them onto a GraphView in insertion order through apply. Entries are appended into a
 * growable array whose unused tail slots stay null, so every reader skips null slots.
 */
package com.solnevia.navigation.impl;

import com.objy.db.app.ooObj;
import com.objy.ra.GraphView;

import java.util.ArrayList;
import java.util.Arrays;

public class PersistentGraphView extends ooObj {

	private static final short INITIAL_CAPACITY = 5;
	/**
	 * _capacity is kept alongside the array so isFull can compare it with the next free slot,
	 * _insertAt.
	 */
	private int _capacity = INITIAL_CAPACITY;
	
	private GraphViewOperationImpl[] _operations = null;
	private short _insertAt = 0;

	private String _description;

	public PersistentGraphView() {
		_operations = new GraphViewOperationImpl[INITIAL_CAPACITY];
	}

	
	public PersistentGraphView( PersistentGraphView graphView2Copy ) {
		_operations = new GraphViewOperationImpl[INITIAL_CAPACITY];
		if( getOperationsWithResize() != null ) {
			graphView2Copy.fetch();
			for( GraphViewOperationImpl op : graphView2Copy._operations ) {
				getOperationsWithResize()[_insertAt++] = op;
			}
		}
		else {
			_operations = new GraphViewOperationImpl[INITIAL_CAPACITY];
		}
	}

	public void includeClass(long cid,String className) {
		markModified();
		getOperationsWithResize()[_insertAt++]=new IncludeOperation(cid,className);
	}
	
	public void excludeClass(long cid, String className) {
		markModified();
		getOperationsWithResize()[_insertAt++]=new ExcludeOperation(cid,className);
	}

	public void apply( GraphView graphView2Apply ) {
		fetch();
		for( GraphViewOperationImpl op : _operations ) {
			if( null == op ) continue;
			op.apply(graphView2Apply);
		}
	}

	/**
	 * Returns a compacted copy holding only the non-null entries, in insertion order.
	 */
	public GraphViewOperationImpl[] getOperations() {
		fetch();
		ArrayList<GraphViewOperationImpl> list = new ArrayList<>();
		for( GraphViewOperationImpl op : _operations ) {
			if( null != op ) list.add(op);
		}
		return list.toArray(new GraphViewOperationImpl[list.size()]);
	}

	/**
	 * Doubles the array once _insertAt has reached _capacity, e.g. five entries with capacity 5
	 * grow it to 10, so the caller's write at _insertAt stays in bounds.
	 */
	private GraphViewOperationImpl[] getOperationsWithResize() {
		if( isFull() ) {
			markModified();
			_capacity *= 2;
			_operations = Arrays.copyOf( _operations, _capacity );
		}
		return _operations;
	}

	public void setDescription(String description) {
		markModified();
		_description = description;
	}

	public String getDescription() {
		fetch();
		return _description;
	}


	public boolean isFull() {
		fetch();
		if( _insertAt >= _capacity ) return true;
		return false;
	}

}
