/*
 * Creates one pipeline database per location for a named group, and only the VERTEX group is
 * accepted. Each location gets a newly persisted TargetlessTaskVertexRoot, and that root's oid
 * becomes the target passed to createPipelineDatabaseForTarget. All of this runs under the write
 * lock on the pipeline-initialization object. Exceptions are logged instead of thrown, and the
 * finally block aborts anything left uncommitted.
 */
package com.solnevia.impl.plugins.pbp.tasking;

import com.solnevia.impl.DataGroups;
import com.solnevia.impl.ObjectivityTools;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.TargetlessTaskVertexRoot;
import com.solnevia.impl.plugins.pbp.PlacementException;
import com.solnevia.impl.plugins.pbp.persistent.PersistentGroup;
import com.objy.db.app.Connection;
import com.objy.db.app.Session;
import com.objy.db.app.ooId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetPipelineForTargetGroup extends PBPTask<Void>
{   
    private final static Logger logger = LoggerFactory.getLogger(GetPipelineForTargetGroup.class);

    private String _groupName;
    
    public GetPipelineForTargetGroup(String inName)
    {
        _groupName = inName;
    }
    
    @Override
    public Void call() throws PlacementException
    {
        logger.debug("Processing create pipeline task for target group {}", _groupName);
        
        Session newSession = getPlacementSession();

        try
        {
            // The lock id is fetched before the session mode is set and before the transaction
            // begins.
            ooId lockId = getPipelineInitializationLockId(newSession);
            // obtain a lock blocking other creators/modifiers in our placement database
            setPlacementSessionMode(-1, 2, 0);

            newSession.begin();

            // now that we have a lock, go get our pipeline reference
            ObjectivityUtilities.doAtomicWriteLockForObject(newSession, lockId);

            // now get the number of locations in our system
            int numLocations = ObjectivityTools.getNumberOfLocations(Connection.current().getBootFilePath());

            // The group is looked up once, outside the loop, and reused for every location.
            PersistentGroup vg = (PersistentGroup) getPlacement().getGroups().lookup(_groupName);
            for (int lcntr = 0; lcntr < numLocations; lcntr++)
            {
                long targetOid = -1;

                // Any other group name throws on the first pass, so nothing from that call is
                // committed. With zero locations the loop is skipped and the empty transaction
                // commits.
                if (_groupName.equals(DataGroups.VERTEX))
                {
                    TargetlessTaskVertexRoot targetlessRoot = new TargetlessTaskVertexRoot();
                    targetlessRoot.persist();

                    targetOid = ObjectivityUtilities.getLongFromOid(targetlessRoot.getOid());
                    vg.createPipelineDatabaseForTarget(newSession, targetOid, 15008L);

                    // Each location's new root and pipeline database are checkpointed before the
                    // next location is handled.
                    newSession.checkpoint();
                }
                else
                {
                    throw PlacementException.PIPELINE_GROUP_NOT_ENABLED(_groupName);
                }

            }
            newSession.commit();
        }
        catch (Exception e)
        {
            // After logging, control falls through to the abort in finally, and call() returns
            // null exactly as it does on success.
            logger.error("Error thrown while initializing pipeline for the group {} : {}"
                        ,_groupName
                        ,e.toString());
        }
        finally
        {
            if (newSession.isOpen())
            {
                newSession.abort();
            }
        }
        
        return null;
    }
    
}
