package com.solnevia.impl.plugins.pwp.tasking;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pwp.ObjectHandle;
import com.objy.db.LockNotGrantedException;
import com.objy.db.app.Session;
import com.objy.db.app.TransactionInfo;
import com.objy.db.app.ooId;
import com.objy.db.app.ooObj;

/**
 * Base class for all tasks that need to perform locking on requesting client Objectivity session.
 */
public abstract class GetLockedTask<T> extends PWPTask<T> implements LockAquirer
{
	protected abstract ObjectHandle getContainerObjectHandle(ooObj obj);
	
	protected LockedObjectResult lockForRequestingSession(long id)
	{
		// Same lock type as the single-argument canAquireLock.
		return lockForRequestingSession(id, 2);
	}
	
	//The code expects to be run in the context of a placement session, and locks the object in the 
	//client's session.. The placement session is left, locking is attempted in the client, and 
	//then we reset the placement session before returning to make sure we don't hang onto that lock
	protected LockedObjectResult lockForRequestingSession(long id, int lockType)
	{
		Session placementSession = getPlacementSession();
		ooId oid = ObjectivityUtilities.getOidFromLong(id);
		LockedObjectResult result = null;
		// The placement session must be left before the client's session can be joined on this
		// thread; it is joined again in the finally block.
		placementSession.leave();
		
		try
		{
			_requestingSession.join();
		}
		catch (Exception e)	// Why would the join() fail?
		{
			// A failed join is retried once; a second failure rejoins the placement session and
			// propagates.
			try
			{
				_requestingSession.join();
			}
			catch (RuntimeException e2)
			{
				placementSession.join();
				throw e2;
			}
		}
		
		//The processing may also leave the session temporarily in order to work within a container lock.. so set the wait
		//on the client session before doing any locking to make sure that we don't hang around forever..
		
		int waitOption = _requestingSession.getWaitOption();
		// Zero wait makes a contended lock fail at once with LockNotGrantedException instead of
		// blocking the client session.
		_requestingSession.setWaitOption(0);
		
		try
		{
			ooObj obj = (ooObj)_requestingSession.getFD().objectFrom(oid);
			
			ObjectivityUtilities.doAtomicLockForObject(_requestingSession, oid, lockType);
		
			// The returned result always holds an existing handle; lock failures leave by
			// exception, never as null.
			result = LockedObjectResult.fromExisting(getContainerObjectHandle(obj));
		}
		catch (LockNotGrantedException e)
		{
		    if (logger.isDebugEnabled())
		    {
				String requestedOid = oid.getString();
				String exceptionOid = e.getOID() != null ? e.getOID().getString() : "null";
	
		        logger.debug("Unable to lock container for requesting session : Requested OID {} | Exception OID {}", requestedOid, exceptionOid);
		        
		        if (e.getTransactions() != null)
		        {
		        	for (TransactionInfo info : e.getTransactions())
		        	{
			            logger.debug("\tpid : {} | tid : {}", info.getProcessID(), info.getTransactionID());		        		
		        	}
		        }
		    }
		    // Rethrown after logging so callers can tell a refused lock from other failures.
		    throw e;
		}
	    catch (RuntimeException e)
	    {
	        logger.debug("Unexpected exception locking container for requesting session : {}", e.getMessage());
	        throw e;
	    }
	    finally
	    {
	    	// Wait option is restored and the sessions swapped back on every path, so the caller
	    	// keeps its placement session.
	    	_requestingSession.setWaitOption(waitOption);
	    	_requestingSession.leave();
			placementSession.join();	//TODO : isOpen check?
	    }
		
		return result;		
	}
	
	@Override
	public LockedObjectResult canAquireLock(long targetId) 
	{
		return canAquireLock(targetId, 2);
	}
	
	@Override
	public LockedObjectResult canAquireLock(long targetId, int lockType) 
	{
		// Any exception, including a refused lock, is turned into null, which callers read as
		// "cannot lock".
		LockedObjectResult result = null;
    	
    	try
    	{
    		result = lockForRequestingSession(targetId, lockType);
    	}
    	catch (Exception e)
    	{		
    	}
    	
    	return result;
	}
	
}
