// Stand-in for the host object-database API: receives a navigation's result paths.
package com.objy.ra.navigation;

import com.objy.ra.Path;
import com.objy.ra.PathObjects;

public abstract class NavigationResultHandler
{
    private final boolean reverseMode;

    /** In reverse mode the results come in one handleResultPaths call and handleNavigatorFinished is not called. */
    public NavigationResultHandler(boolean reverseMode)
    {
        this.reverseMode = reverseMode;
    }

    public abstract void handleResultPath(Path path, Navigator navigator);

    public abstract void handleResultPaths(PathObjects[] paths, Navigator navigator);

    public abstract void handleNavigatorFinished(Navigator navigator);
}
