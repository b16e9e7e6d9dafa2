package com.solnevia.navigation.handlers;

import com.solnevia.navigation.NavigationResultHandler;
import com.solnevia.navigation.Navigator;
import com.solnevia.navigation.Path;

/**
 * A result handler that counts the number of result paths returned
 */
public class CountResultHandler implements NavigationResultHandler {

	/**
	 * Counts every path ever passed in. It is never reset, so reusing one instance across
	 * navigations accumulates the total.
	 */
	private long _count = 0;
	
	@Override
	public void handleResultPath(Path resultPath, Navigator sender) {
		_count++;
	}
	
	@Override
	public void handleNavigatorFinished(Navigator sender) {
		// Currently no action is desired for this method
	}
	
	/**
	 * Get the count, or number of result paths returned
	 * @return the `long` count
	 */
	public long getCount() {
		return _count;
	}
	
}
