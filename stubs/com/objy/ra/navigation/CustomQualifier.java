// Stand-in for the host object-database API: a path test written by the application.
package com.objy.ra.navigation;

import com.objy.ra.Path;
import com.objy.ra.PathQualifier;

/**
 * A path test written by the application. The navigation calls qualify with each path it tests; the path's
 * steps do not include the origin.
 */
public abstract class CustomQualifier extends PathQualifier
{
    public abstract boolean qualify(Path path);
}
