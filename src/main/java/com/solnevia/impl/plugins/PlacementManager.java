package com.solnevia.impl.plugins;

import com.solnevia.GraphDatabase;
import com.solnevia.StorageException;
import com.objy.db.app.Session;

/**
 * A pluggable placement component that hands out a PlacementWorker per session.
 */
public interface PlacementManager extends PluggableComponent
{
    /**
     * In PlacementBase a null session yields null; otherwise each session gets one worker, created
     * on first request.
     */
    public PlacementWorker getSessionWorker( Session session, GraphDatabase graph ) throws StorageException;

    public void shutdown();

}
