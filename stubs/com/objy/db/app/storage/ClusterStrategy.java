// Stand-in for the host object-database API: a cluster strategy whose new containers are storage containers.
package com.objy.db.app.storage;

public class ClusterStrategy extends com.objy.db.app.ClusterStrategy
{
    private static final String UNSUPPORTED = "Not in the stand-in: only the older placements and graph-index family, which current graphs never load, use this";

    @Override
    public ooContObj newContainer(Object requester) { throw new UnsupportedOperationException(UNSUPPORTED); }
}
