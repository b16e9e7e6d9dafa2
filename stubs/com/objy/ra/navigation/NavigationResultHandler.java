// Stand-in for the host object-database API: receives a navigation's result paths.
package com.objy.ra.navigation;

import com.objy.ra.Path;
import com.objy.ra.PathObjects;

/**
 * Receives a navigation's results. Normally handleResultPath is called once per result, in the order found,
 * and handleNavigatorFinished once at the end. In reverse mode the results are collected and handed over in
 * one handleResultPaths call at the end, and handleNavigatorFinished is not called.
 */
public abstract class NavigationResultHandler
{
    private final boolean reverseMode;

    /** In reverse mode the results come in one handleResultPaths call and handleNavigatorFinished is not called. */
    public NavigationResultHandler(boolean reverseMode)
    {
        this.reverseMode = reverseMode;
    }

    public abstract void handleResultPath(Path path, Navigator navigator);

    public void handleResultPaths(PathObjects[] paths, Navigator navigator)
    {
    }

    public void handleNavigatorFinished(Navigator navigator)
    {
    }

    boolean isReverseMode()
    {
        return reverseMode;
    }
}
