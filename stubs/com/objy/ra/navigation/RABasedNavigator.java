// Stand-in for the host object-database API: a navigation from one vertex, run by the host.
package com.objy.ra.navigation;

import java.util.List;

import com.objy.db.app.ooObj;
import com.objy.query.ObjectQualifier;
import com.objy.ra.GraphView;
import com.objy.ra.PathQualifier;
import com.objy.ra.navigation.policies.NavigationPolicy;

public class RABasedNavigator implements Navigator
{
    private static final String ISSUE = "Host stand-in: the navigation engine, with path match, views and result handlers";

    public RABasedNavigator(ooObj origin, GraphView view, PathQualifier resultQualifier,
                            NavigationResultHandler handler, List<NavigationPolicy> policies,
                            PathQualifier pathQualifier, Guide guide, ObjectQualifier[] vertexQualifiers,
                            ObjectQualifier[] edgeQualifiers)
    {
        throw new UnsupportedOperationException(ISSUE);
    }

    public void start() { throw new UnsupportedOperationException(ISSUE); }

    public void stop() { throw new UnsupportedOperationException(ISSUE); }

    public void close() { throw new UnsupportedOperationException(ISSUE); }

    public boolean isClosed() { throw new UnsupportedOperationException(ISSUE); }
}
