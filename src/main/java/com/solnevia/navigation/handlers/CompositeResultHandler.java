package com.solnevia.navigation.handlers;

import com.solnevia.GraphDatabase;
import com.solnevia.NavigationException;
import com.solnevia.navigation.NavigationResultHandler;
import com.solnevia.navigation.Navigator;
import com.solnevia.navigation.Path;
import com.solnevia.transformation.FormatterBridge;

/**
 * A result handler that wraps multiple result handlers together
 */
public class CompositeResultHandler implements NavigationResultHandler {

	/**
	 * Handlers in the order given; null entries are allowed and skipped by every method. The array
	 * is stored as passed, not copied.
	 */
	NavigationResultHandler[] _handlerComposite;
	
	/**
	 * Create a composite result handler that contains multiple result handlers
	 * of any implementation except the PathCollector handler.
	 * 
	 * @param handlers the NavigationResultHandler implementations to be used
	 */
	public CompositeResultHandler( NavigationResultHandler... handlers ) {

		// Verify that no `PathCollector` handlers are included.
		if (null != handlers) {
			for (NavigationResultHandler handler : handlers) {
				if (null == handler) continue;
				// A PathCollector inside a nested CompositeResultHandler is not found by this
				// check, since only direct entries are inspected.
				if (handler instanceof com.solnevia.navigation.handlers.PathCollector) {
					throw NavigationException.EXCEPTION_RESULT_HANDLER(new Exception("The 'PathCollector' handler is incompatible for use with this composite handlers."));
				}				
			}
		}
		// A null varargs array is kept as null, which turns every method into a no-op.
		_handlerComposite = handlers;
	}
	
	@Override
	public void handleResultPath(Path resultPath, Navigator sender) {
		if (null == _handlerComposite) return;
		// Each path is forwarded to every handler in array order, so earlier handlers see it
		// first.
		for (int i=0; i < _handlerComposite.length; i++) {
			if (null == _handlerComposite[i]) continue;
			_handlerComposite[i].handleResultPath(resultPath, sender);
		}
	}

	@Override
	public void handleNavigatorFinished(Navigator sender) {	
		if (null == _handlerComposite) return;
		for (int i=0; i < _handlerComposite.length; i++) {
			if (null == _handlerComposite[i]) continue;
			_handlerComposite[i].handleNavigatorFinished(sender);
		}
	}
	
	/**
	 * Sets the GraphDatabase instance to be used by the FormatterBridge (if included)
	 * @param gdb the graph database
	 */
	public void setGraphInstance(GraphDatabase gdb) {
		if (null == _handlerComposite) return;
		for (int i=0; i < _handlerComposite.length; i++) {
			if (null == _handlerComposite[i]) continue;
			// Only direct FormatterBridge entries, such as the GraphML and JSON output handlers,
			// receive the database. Handlers nested in another composite do not.
			if (_handlerComposite[i] instanceof FormatterBridge) {
				((FormatterBridge) _handlerComposite[i]).setGraphInstance(gdb);

			}
		}

	}
	
	
}
