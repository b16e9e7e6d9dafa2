package com.solnevia.navigation.handlers;

import com.solnevia.navigation.Hop;
import com.solnevia.navigation.NavigationResultHandler;
import com.solnevia.navigation.Navigator;
import com.solnevia.navigation.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A result handler that prints out each result path with a standard format
 */
public class PrintResultHandler implements NavigationResultHandler {

	  private static final Logger logger = LoggerFactory.getLogger(PrintResultHandler.class);
	
	/**
	 * Left null by the no-argument constructor, which prints paths without a prefix.
	 */
	private String _prefix;
	
	/**
	 * Create a result hander to print out result paths
	 */
	public PrintResultHandler() {
	}
	
	/**
	 * Create a result handler to print out result paths
	 * with an applied prefix to each path printed
	 */
	public PrintResultHandler(String prefix) {
		_prefix = prefix;
	}
	
	@Override
	public void handleResultPath(Path resultPath, Navigator sender) {	
		printResult(resultPath, _prefix);
	}
	
	/**
	 * Output looks like "prefix [A]-[e1]->[B]-[e2]->[C]". A null or empty prefix drops the leading
	 * "prefix ".
	 */
	private static void printResult(Path result, String prefix) {
		if(null==result) return;
		StringBuilder sb = new StringBuilder();

		for(Hop h: result) {
			if (h.hasEdge()) {
				sb.append("-[" + h.getEdge().toString() + "]->[" + h.getVertex().toString() + "]");
			}
			else {
				// A hop without an edge is taken as the origin, so the first hop's vertex is
				// printed.
				if (prefix != null && !prefix.isEmpty()) {
					sb.append(prefix + " ["+result.get(0).getVertex().toString()+"]");
				} else {
					sb.append("["+result.get(0).getVertex().toString()+"]");
				}
			}
		}
		logger.info(sb.toString());
	}

	@Override
	public void handleNavigatorFinished(Navigator sender) {
		// Currently no action is desired for this method
	}
	
	/**
	 * Print the array of result paths using a simplistic format
	 * @param paths the array of paths
	 * @param prefix a prefix to print at the beginning of each path line
	 */
	public static void printResults(Path[] paths, String prefix) {
		// A null array prints nothing. Null paths inside it are skipped by printResult.
		if(null==paths) return;

		for(Path path: paths) {
			printResult(path, prefix);
		}
	}
	
	
	
	

}
