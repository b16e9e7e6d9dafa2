package com.solnevia.impl.plugins.pwp.pipelining;

import com.objy.db.app.ooObj;

/**
 * Persistent so it can be locked in the database; it holds no fields.
 */
public class PipelineCreationLock extends ooObj 
{
    /**
     * Persistent object that only serves as a target for a lock.
     */
    public PipelineCreationLock() {}
}
