package com.solnevia.navigation;

/**
 * Receives each qualifying path in its own callback, then one finishing call per traversal.
 */
public interface NavigationResultHandler
{
	/**
	 * @param inPath The qualifying {@link Path}.
	 * @param inNavigator Permits introspection of path state relative to the qualified results.
	 */
	public void handleResultPath(Path inPath, Navigator inNavigator);
	
	/**
	 * This gives an indication that the Navigator isn't currently going to be
	 * finding any more results. It should be used to clean up any remaining state and destruct
	 * itself.
	 * 
	 * @param inNavigator Navigator that finished its traversal.
	 */
	public void handleNavigatorFinished(Navigator inNavigator);
}
