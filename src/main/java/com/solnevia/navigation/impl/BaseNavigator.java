/*
 * Abstract base for navigators that holds the starting vertex, guide, path and result qualifiers
 * and result handler. The constructor stores them, then injects this navigator into any public
 * field annotated with NavigatorInstance on the path qualifier, result qualifier and guide. start
 * and stop here only check the closed flag. close clears the collaborators and marks the navigator
 * closed, after which start, stop and a second close throw NAVIGATION_CLOSED.
 */
package com.solnevia.navigation.impl;

import com.solnevia.NavigationException;
import com.solnevia.impl.ObjectivityVertex;
import com.solnevia.navigation.GraphView;
import com.solnevia.navigation.Guide;
import com.solnevia.navigation.NavigationResultHandler;
import com.solnevia.navigation.Navigator;
import com.solnevia.navigation.Qualifier;
import com.solnevia.plugins.NavigatorInstance;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseNavigator implements Navigator {

	  private static final Logger logger = LoggerFactory.getLogger(BaseNavigator.class);

	/**
	 * Protected so subclasses can read the navigation setup directly; close nulls every one of
	 * these except the origin.
	 */
	protected ObjectivityVertex _origin = null;
	protected Guide _guide = null;
	protected Qualifier _pathQualifier = null;
	protected Qualifier _resultQualifier = null;
	protected NavigationResultHandler _resultHandler = null;
	/**
	 * Set only by close; once true, start and stop throw.
	 */
	private boolean _closed = false;
	
	public BaseNavigator(ObjectivityVertex startingVertex, Guide guide,
			Qualifier pathQualifier, Qualifier resultQualifier,
			NavigationResultHandler resultHandler) {
		_origin = startingVertex;
		_guide = guide;
		_pathQualifier = pathQualifier;
		_resultQualifier = resultQualifier;
		_resultHandler = resultHandler;
		// Runs in this constructor before any subclass constructor body, so injected plugins
		// receive a navigator whose subclass fields are still unset.
		try {
			// Set this as the NavigatorInstance field of any navigation plugin.
			setNavigatorInstance(this);
		} catch(Exception ex) {
			// Injection failures are logged rather than rethrown, so construction still completes.
			logger.error("setNavigatorInstance(this) threw an unexpected exception.", ex);
		}
	}
	
	@Override
	public void start() {
		if(isClosed()) throw NavigationException.NAVIGATION_CLOSED();
	}

	@Override
	public void stop() {
		if(isClosed()) throw NavigationException.NAVIGATION_CLOSED();
	}
	
	@Override
	public GraphView getView() {
		// No view is kept at this level, so this always returns null here.
		return null;
	}

	@Override
	public Guide getGuide() {
		return _guide;
	}

	@Override
	public Qualifier getPathQualifier() {
		return _pathQualifier;
	}

	@Override
	public Qualifier getResultQualifier() {
		return _resultQualifier;
	}

	@Override
	public NavigationResultHandler getResultHandler() {
		return _resultHandler;
	}
	
	/**
	 * getFields sees only public fields, including inherited ones, so a non-public annotated field
	 * is never injected.
	 */
	private void setNavigatorInstance(Navigator sender) throws Exception {

		if (null != _pathQualifier) { 
			for (Field field : _pathQualifier.getClass().getFields()) {
				try {
					if (field.isAnnotationPresent(NavigatorInstance.class)) {
						field.set(_pathQualifier, sender);
					}
				} catch(Exception ex) {
					logger.error("Setting the navigator instance on field {} in the path qualifier threw an unexpected exception.", field, ex);
				}
			}
		}

		if (null != _resultQualifier) { 
			for (Field field : _resultQualifier.getClass().getFields()) {
				try {
					if (field.isAnnotationPresent(NavigatorInstance.class)) {
						field.set(_resultQualifier, sender);
					}
				} catch(Exception ex) {
					logger.error("Setting the navigator instance on field {} in the result qualifier threw an unexpected exception.", field, ex);
				}
			}
		}

		if (null != _guide) { 
			for (Field field : _guide.getClass().getFields()) {
				try {
					if (field.isAnnotationPresent(NavigatorInstance.class)) {
						field.set(_guide, sender);
					}
				} catch(Exception ex) {
					logger.error("Setting the navigator instance on field {} in the guide threw an unexpected exception.", field, ex);
				}
			}
		}

	}


	@Override
	public void close() {
		// stop throws when already closed, so a repeated close fails here before anything is
		// cleared.
		stop();
		_pathQualifier = null;
		_resultQualifier = null;
		_guide = null;
		_resultHandler = null;
		// The flag is set last, so the stop check above sees the previous state.
		_closed = true;
	}

	@Override
	public boolean isClosed() {
		return _closed;
	}
	

}
