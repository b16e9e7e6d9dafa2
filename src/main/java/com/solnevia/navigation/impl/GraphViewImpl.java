package com.solnevia.navigation.impl;

import com.solnevia.Element;
import com.solnevia.GraphDatabase;
import com.solnevia.NavigationException;
import com.solnevia.navigation.GraphView;
import com.solnevia.navigation.GraphViewOperation;
import com.solnevia.navigation.impl.declarative.MatchPatternException;
import com.solnevia.navigation.impl.declarative.PQLConverter;
import com.solnevia.navigation.impl.declarative.PathMatchViewListener;
import com.solnevia.navigation.impl.declarative.TypeMatch;

/**
 * Keeps two views in step. raView is used for navigation, and pView records the same include and
 * exclude operations so they can be persisted.
 */
public class GraphViewImpl extends RABasedGraphView implements GraphView {

	protected PersistentGraphView pView;
	protected com.objy.ra.GraphView raView;
	private GraphDatabase gdb;
	
	// Instance Variables
	protected String description;		
	
	/**
	 * Create an instance of a graph view that mirrors (but is NOT IDENTICAL TO) the persistent
	 *  graph view.
	 */
	protected GraphViewImpl() {
		 // gdb stays null here. The overloads that take a Class or a match pattern look up type
		 // ids through gdb, so they need a view built with a database.
		 super();
		 this.raView = new com.objy.ra.GraphView();
		 this.pView  = new PersistentGraphView();
	}

	/**
	 * Create an instance of a graph view that mirrors (but is NOT IDENTICAL TO) a new persistent
	 *  graph view, for the given graph database.
	 */
	public GraphViewImpl( GraphDatabase gdb ) {
		 this.raView = new com.objy.ra.GraphView();
		 this.pView  = new PersistentGraphView();
		 
		 this.gdb	 = gdb;
	}

	public GraphViewImpl( GraphViewImpl view ) {
		super();
		// Both views are copied, so changes to the copy do not reach the source's views. The
		// database is shared.
		this.raView = new com.objy.ra.GraphView(view.raView);
		this.pView  = new PersistentGraphView(view.pView);
	
		// raView must be assigned before setDescription, because checkNotClosed reads it.
		setDescription(view.getDescription());
		
		this.gdb = view.gdb;
	}
	
	public GraphViewImpl( GraphDatabase gdb, PersistentGraphView pView ) {
		super();
		this.raView = new com.objy.ra.GraphView();
		// Replays the persisted operations onto a fresh RA view so navigation matches the stored
		// view.
		pView.apply(this.raView);
		
		setDescription(pView.getDescription());
				
		// The given persistent view is kept, not copied, so later include and exclude calls also
		// change it.
		this.pView = pView;
	
		this.gdb = gdb;
	}	

	

	@Override
	public GraphView includeClass(Class<? extends Element> clazz) {
		return includeClass(clazz, null);
	}

	@Override
	public GraphView includeClass(long typeId) {
		return includeClass(typeId, null);
	}

	@Override
	public GraphView includeClass(Class<? extends Element> type, String predicate) {
		if( null == type ) {
			throw new NavigationException("The included class must not be null.");
		}
		
		// Convert the Class to the associated ClassId and delegate
		return includeClass(gdb.getTypeId(type.getName()), predicate);
	}

	@Override
	public GraphView includeClass(long typeId, String predicate) {
		// Each change goes to both views in the same order, keeping their operation lists equal.
		checkNotClosed();
		
		this.raView.includeClass(typeId, predicate);
		this.pView.includeClass(typeId, predicate);
		return this;	
	}

	@Override
	public GraphView excludePath(String pathMatchPattern) {
		return excludePath(pathMatchPattern, 0);
	}

	@Override
	public GraphView excludePath(String pathMatchPattern, int minimumPathLength) {
		// Create a PQLConverter map
		PathMatchHandler pathHandler = NavigatorFactory.getMatchHandler();
		PathMatchViewListener listener = new PathMatchViewListener(pathHandler);
		
		pathHandler.getListenerFromMatchPattern(listener, pathMatchPattern);
		// Example: current predicate "w > 5", translation T and minimum length 3 give "w > 5 && T
		// && PATH_LENGTH() >= 3".
		PQLConverter map = (PQLConverter) listener.getPathDetails(PQLConverter.class, pathMatchPattern, false);
		
		// Get the last (current) TypeMatch of the path translation
		TypeMatch current = map.getCurrent();
		if (null == current) {
			throw MatchPatternException.TARGET_UNDEFINED_IN_VIEW(pathMatchPattern);
		}
		
		// Construct the PQL statement for the path including the final vertex
		String pql = map.getPQLTranslation(false);
		String fullPredicate = (null != current.getPredicate()) ?
							   (current.getPredicate() + " && " + pql) :
							   pql;

		
		// Add the PATH_LENGTH specification for the minimum length of the path
		if (minimumPathLength > 0) {
			fullPredicate = fullPredicate + " && " + "PATH_LENGTH() >= " + minimumPathLength;
		}

		// The exclusion is registered on the class of the last type in the pattern, with the whole
		// path expressed in its predicate.
		return excludeClass(gdb.getTypeId(current.getClassName()), fullPredicate);
	}
	
	@Override
	public GraphView excludeClass(Class<? extends Element> clazz) {
		return excludeClass(clazz, null);
	}

	@Override
	public GraphView excludeClass(long typeId) {
		return excludeClass(typeId, null);
	}

	@Override
	public GraphView excludeClass(Class<? extends Element> type, String predicate) {
		if( null == type ) {
			throw new NavigationException("The excluded class must not be null.");
		}
		
		// Convert the Class to the associated ClassId and delegate
		return excludeClass(gdb.getTypeId(type.getName()), predicate);
		}

	@Override
	public GraphView excludeClass(long typeId, String predicate) {
		checkNotClosed();
		this.raView.excludeClass(typeId, predicate);
		this.pView.excludeClass(typeId, predicate);
		return this;	
		}

	@Override
	public void close() {
		// Only the RA view is closed. After this, every method that calls checkNotClosed throws
		// GRAPH_VIEW_CLOSED, including getDescription.
		this.raView.close();
	}

	@Override
	public boolean isClosed() {
		return this.raView.isClosed();
	}

	@Override
	protected com.objy.ra.GraphView getRAView() {
		return this.raView;
	}
	
	private void checkNotClosed() {
		if(raView.isClosed()) throw NavigationException.GRAPH_VIEW_CLOSED();
	}

	@Override
	public void setDescription(String description) {
		checkNotClosed();
		this.description = description;		
	}

	@Override
	public String getDescription() {
		checkNotClosed();
		return this.description;
	}
						
	/**
	 * @see com.solnevia.navigation.GraphView#getOperations()
	 */
	@Override
	public GraphViewOperation[] getOperations() {
		checkNotClosed();
		return this.pView.getOperations();
	}

	/**
	 * Persist the current state of this view as a non-RA view and return it.
	 */
	public PersistentGraphView persist(){
		checkNotClosed();
		// The description is held only in this object while editing, so it is copied into pView
		// before persisting.
		this.pView.setDescription(this.description);
		this.pView.persist();
		return this.pView;
	}
	
}
