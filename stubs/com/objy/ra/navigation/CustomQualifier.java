// Stand-in for the host object-database API: a path test written by the application.
package com.objy.ra.navigation;

import com.objy.ra.Path;
import com.objy.ra.PathQualifier;

public abstract class CustomQualifier extends PathQualifier
{
    public abstract boolean qualify(Path path);
}
