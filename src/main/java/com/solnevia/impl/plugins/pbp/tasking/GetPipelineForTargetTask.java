/*
 * Creates the pipeline database for a single target oid in the named group and returns its
 * DatabasePipelineRecord. It takes the same pipeline-initialization write lock as
 * GetPipelineForTargetGroup, so creators are serialized. Unlike that task, it lets exceptions
 * propagate after aborting.
 */
package com.solnevia.impl.plugins.pbp.tasking;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pbp.PlacementException;
import com.solnevia.impl.plugins.pbp.persistent.PersistentGroup;
import com.solnevia.impl.plugins.pbp.pipelining.DatabasePipelineRecord;
import com.objy.db.app.Session;
import com.objy.db.app.ooId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetPipelineForTargetTask extends PBPTask<DatabasePipelineRecord>
{
    private final static Logger logger = LoggerFactory.getLogger(GetPipelineForTargetTask.class);
        
    private long _targetId = 0;
    private String _groupName;
    
    public GetPipelineForTargetTask(String inGroupName, long inTargetId)
    {
        _groupName = inGroupName;
        _targetId = inTargetId;
    }
    
    @Override
    public DatabasePipelineRecord call() throws PlacementException
    {
        // The target's long id is converted back to an oid only to build this debug text.
        logger.debug("Processing create pipeline task for target oid {}", ObjectivityUtilities.getOidFromLong(_targetId).getString());
        
        Session newSession = getPlacementSession();
        DatabasePipelineRecord dbRecord = null;

        try
        {
            ooId lockId = getPipelineInitializationLockId(newSession);
            setPlacementSessionMode(-1, 2, 0);

            newSession.begin();
            // now that we have a lock, go get our pipeline reference
            ObjectivityUtilities.doAtomicWriteLockForObject(newSession, lockId);

            // The group is resolved only after the initialization lock is held.
            PersistentGroup vg = getGroupByName(_groupName);
            dbRecord = vg.createPipelineDatabaseForTarget(newSession, _targetId, 15012L);
            
            newSession.commit();
        }
        finally
        {
            if (newSession.isOpen())
            {
                // The session is open only when an exception escaped before commit. Aborting also
                // drops the write lock on the initialization object.
                newSession.abort();
            }
        }
        return dbRecord;
    }
}
