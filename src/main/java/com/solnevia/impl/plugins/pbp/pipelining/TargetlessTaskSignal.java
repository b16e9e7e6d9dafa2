/*
 * Task that carries a long as its target id in the VERTEX group and has no real work:
 * preprocessing does nothing, processing only logs the id at debug level, and the failure hook
 * logs it too.
 */
package com.solnevia.impl.plugins.pbp.pipelining;

import com.solnevia.TaskManager;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.tasking.TargetFinder;
import com.solnevia.tasking.TargetTask;
import com.solnevia.tasking.TaskContext;
import com.objy.db.app.ooId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TargetlessTaskSignal extends TargetTask 
{
    private static final Logger logger = LoggerFactory.getLogger(TargetlessTaskSignal.class);

    public TargetlessTaskSignal(long signalValue)
    {
        super(signalValue, TaskManager.TargetGroup.VERTEX);
    }

    @Override
    public void preProcess(TargetFinder targetFinder, TaskContext taskContext) 
    {
    }

    @Override
    public void process(TaskContext context) 
    {
        if (logger.isDebugEnabled()) 
        {
            // The id is converted to an oid only when debug logging is on.
            final ooId oid = ObjectivityUtilities.getOidFromLong(getTargetId());
            logger.debug("TargetlessTaskSignal fired on id {}", oid.getString());
        }
    }    

    @Override
    public void onTaskFailure(Throwable e)
    {
        // Unlike process, the failure hook converts and builds the message without checking the
        // log level.
        final ooId oid = ObjectivityUtilities.getOidFromLong(getTargetId());
        logger.debug("Issue with targetless signal for oid " + oid.getString());
    }
}
