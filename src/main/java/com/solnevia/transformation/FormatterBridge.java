package com.solnevia.transformation;

import com.solnevia.GraphDatabase;
import com.solnevia.navigation.NavigationResultHandler;
import com.solnevia.navigation.Navigator;
import com.solnevia.navigation.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* The FormatterBridge is placed between the FormatResultHandler and 
* the Navigator to allow a FormatResultHandler to be registered to the
* Navigator.
*/
public class FormatterBridge implements NavigationResultHandler {
	/**
	 * Public and mutable, so replacing it redirects every later callback.
	 */
	public FormatResultHandler handler;
	private Logger log;

	public FormatterBridge(FormatResultHandler h) {
		handler = h;
		log = LoggerFactory.getLogger(FormatterBridge.class);
	}
		
	@Override
	public void handleResultPath(Path resultPath, Navigator controller) {
    try
    {
    	// Any exception from the formatter ends the whole navigation instead of propagating. Paths
    	// after the failing one are never formatted.
    	handler.formatResultPath(resultPath);
    }
    catch (Exception e)
    {
        //stop navigation at this point due to unrecoverable exception during formatting of result
        controller.stop();
        // Stop is requested before logging, so the log entry follows the stop request.
        log.error("Stopping navigation because unable to format result path due to exception.", e);
    }
	}

	/**
	 * @see com.solnevia.navigation.NavigationResultHandler#handleNavigatorFinished(com.solnevia.navigation.Navigator)
	 */
	@Override
	public void handleNavigatorFinished(Navigator controller) {
		handler.handleFinish();
	}
	
	/**
	 * Must be called before navigation when the handler reads the database. GraphMLFormatter needs
	 * it for edge labels.
	 */
	public void setGraphInstance(GraphDatabase graph) {
		  handler.setGraphDatabase(graph);
	}
}
