package com.solnevia.impl.plugins.pwp.tasking;

import com.solnevia.impl.plugins.pwp.PlacementException;
import com.solnevia.impl.plugins.pwp.persistent.PersistentPipeline;
import com.solnevia.impl.plugins.pwp.persistent.PersistentPipelineContainer;
import com.solnevia.impl.plugins.pwp.pipelining.PipelineHandle;
import com.objy.db.app.Session;
import com.objy.db.app.ooObj;

/**
 * An abstract pipelining task that will try to create a user session lock for a pipeline container, and on 
 * success, return a <code>PipelineHandle</code> that points back to the located container, or fail with an exception
 */
public abstract class GetPipelineTask extends GetLockedTask<PipelineHandle>
{
	@Override
	protected PipelineHandle getContainerObjectHandle(ooObj obj)
	{
		return PipelineHandle.fromPipeline((PersistentPipelineContainer)obj);
	}
	
	/**
	 * A non-null result is returned unchanged; null means no existing container could be locked
	 * and a new one is made.
	 */
	protected LockedObjectResult processResult(LockedObjectResult result, PersistentPipeline pipeline) throws PlacementException
	{
		if (result == null)
		{
			//No container could be locked: create a new one, commit it, and lock it for the requesting session
			
			Session session = getPlacementSession();
			
			long newContainer = pipeline.createNewContainer();
			
			// The new container must be committed before the requesting session can see and lock
			// it.
			session.commit();
			
			// Reopened so the caller's later commit has a transaction to close.
			session.begin();			
			// Throws LockNotGrantedException if even the new container cannot be locked.
			result = lockForRequestingSession(newContainer);
		}
		
		return result;
	}	
}
