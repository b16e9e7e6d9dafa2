package com.solnevia.impl;

import com.solnevia.AccessMode;
import com.solnevia.InvalidOperationException;
import com.solnevia.StorageException;
import com.solnevia.Transaction;
import com.solnevia.navigation.policies.NavigationPolicy;
import com.solnevia.policies.DataPolicy;
import com.solnevia.policies.PolicyChain;
import com.solnevia.policies.SessionPolicy;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of the {@link Transaction} interface for
 * the Objectivity database.
 * (Objectivity specific implementation)
 */
public class ObjectivityTransaction implements Transaction
{
   private static final Logger logger = LoggerFactory.getLogger(ObjectivityTransaction.class);

   private Session _session = null;
   private GraphSessionData _sessionData = null;
   private SolneVia _graph = null;
   /**
    * Set by endTransaction after a commit or rollback and never cleared; once true,
    * ensureTransaction rejects every further operation.
    */
   private boolean _complete = false;
   /**
    * True only after the session commit has returned; complete() checks it to skip the rollback.
    */
   private boolean _committed = false;
   
   private PolicyChain _policies = null;

   /**
    * Constructs a transaction wrapper and begins the Objectivity transaction.
    * 
    * @param session an open Objectivity {@link Session}.
    * @param sessionData the session data for the current graph database held by the current thread.
    * @param accessMode the {@link AccessMode} for the current transaction
    * @param policies the initial chain of policies to be applied to the 
    *                current transactional operations
    * @param graph a reference to the graph this transaction is against.
    * @param repeatableRead selects the MROW mode used for a READ transaction.
    * @param recordLockConflicts if true object lock conflict information will be available
    */
   public ObjectivityTransaction(Session session, GraphSessionData sessionData, AccessMode accessMode, 
		   PolicyChain policies, SolneVia graph, boolean repeatableRead, boolean recordLockConflicts)
   {
      // _session must be assigned before setPolicies, which passes it to each
      // SessionPolicy.setupSession.
      _session = session;
      _sessionData = sessionData;
      _graph = graph;
      _policies = policies;
      // Session policies are set up before the open modes are chosen and before begin().
      setPolicies(_policies, true);
      
      // open mode 1 is read, 2 is update
      if (accessMode == AccessMode.READ)
      {
         // Only a READ transaction uses the repeatableRead flag; an update transaction always uses
         // MROW mode 0.
         session.setMrowMode((repeatableRead) ? 8 : 0);
         session.setOpenMode(1);
      }
      else
      {
         session.setMrowMode(0);
         session.setOpenMode(2);
      }
      
      // Lock conflict recording is only switched on here, never off; a false flag leaves the
      // session setting as it was.
      if (recordLockConflicts) {
    	  session.setLockConflictInfo(true);
      }

      // In all instances, allow reading of persistent objects
      // that we cannot automatically register.
      session.setAllowUnregisterableTypes(true);
      
      // begin a new objy transaction
      session.begin();
   }
   
   /**
    * Sets or tears down the policies on the new or outgoing transaction.
    * See {@link SessionPolicy#teardownSession(Session)} and
    * {@link SessionPolicy#setupSession(Session)}
    * 
    * @param policies  The policies to teardown or setup
    * @param setup  If set to true, will setup the policies.  If false, will teardown the policies.
    */
   private void setPolicies(PolicyChain policies, boolean setup)
   {
	   // A null chain is a no-op. Only SessionPolicy entries act on the session; navigation
	   // policies only log a warning and other policy types are skipped.
	   if (policies != null) {
		   for (DataPolicy policy : policies) {
			   if (policy instanceof SessionPolicy) {
				   SessionPolicy sp = (SessionPolicy) policy;
				   if (setup) {
					   sp.setupSession(_session);
				   } else {
					   sp.teardownSession(_session);
				   }
			   } else if (policy instanceof NavigationPolicy) {
				   logger.warn("The navigation policy [" + policy.getClass().getSimpleName() + 
						   "] will have no effect when set on a transaction. Refer to the api for " + 
						   NavigationPolicy.class.getName() + " for more details.");
			   }
		   }
	   }
   }

   /**
    * Checkpoints the current transaction.
    * 
    * @see com.solnevia.Transaction#checkpoint()
    */
   @Override
   public void checkpoint()
   {
      checkpoint(false);
   }
   
   /* (non-Javadoc)
    * @see com.solnevia.Transaction#checkpoint(boolean)
    */
   @Override
   public void checkpoint(boolean fullCheckpoint)
   {
      // A checkpoint does not complete the transaction: _complete and _committed stay unchanged,
      // so work may continue afterwards.
      ensureTransaction();
      try {
         // Vendor pre-commit work runs before the session checkpoint, in the same order commit
         // uses.
         preCommitTransaction();
         if (!fullCheckpoint) {
             _session.checkpoint(0);
         } else {
             _session.checkpoint(1);
         }    
         checkpointTransaction();
      }
      catch (com.objy.db.ObjyRuntimeException e) {
         // On failure the transaction stays open; unlike commit, no rollback is attempted.
         logger.error(e.getMessage());
         throw StorageException.CHECKPOINT_ERROR(e);
      }
   }

   /**
    * Commits the wrapped Objectivity session.
    * 
    * @see com.solnevia.Transaction#commit()
    */
   @Override
   public void commit()
   {
      ensureTransaction();
      try {
         preCommitTransaction();
         _session.commit();
         // Set only after the session commit returned, so a failed commit leaves it false and the
         // catch below rolls back.
         _committed = true;
         endTransaction();
      }
      catch (com.objy.db.ObjyRuntimeException e) {
         logger.error(e.getMessage());
         // roll back the failed transaction
         complete();
         throw StorageException.COMMIT_ERROR(e);
      }
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public void complete()
   {
      // Does nothing after a commit or a rollback, so it can be called unconditionally when work
      // is finished.
      if (!_complete) {
        if (!_committed) {
           
            // roll back to close the transaction
            rollback();
        }
      }
   }

   /**
    * Gets the {@link AccessMode} of the current transaction.
    * 
    * @see com.solnevia.Transaction#getAccessMode()
    */
   @Override
   public AccessMode getAccessMode()
   {
      // Reads the session's current open mode, so the result reflects a later upgrade().
      if (_session.getOpenMode() == 1) {
         return AccessMode.READ;
      }
      return AccessMode.READ_WRITE;
   }
   
   /**
    * Rolls back the current Objectivity session and ends the transaction.
    * 
    * @see com.solnevia.Transaction#rollback()
    */
   @Override
   public void rollback()
   {
      // A second rollback, or one after commit, throws NOT_IN_TRANSACTION.
      ensureTransaction();
      try {
         _session.abort();
      }
      catch (com.objy.db.ObjyRuntimeException e) {
         logger.error(e.getMessage());
         throw StorageException.ROLLBACK_ERROR(e);
      } finally {
    	  // Runs even when abort fails, so the transaction is marked complete and its policies
    	  // torn down either way.
    	  endTransaction();
      }
   }
   
   /**
    * Upgrade a READ transaction to READ_WRITE
    */
   @Override
   public void upgrade()
   {
      ensureTransaction();
      // Already in update mode: nothing to do. If the mode change fails, the transaction stays in
      // read mode.
      if (_session.getOpenMode() == 1) {
    	  try {
              _session.setOpenMode(2);
    	  }
    	  catch (com.objy.db.ObjyRuntimeException e) {
    	         logger.error(e.getMessage());
    	         throw StorageException.UPGRADE_ERROR(e);
    	  }
      }
   }

   
   /**
    * @return whether or not this transaction instance have been committed
    * (via a call to commit).
    */
   @Override
   public boolean isCommitted() {
      return _committed;
   }

   
   /**
    * @return whether or not this transaction instance have completed. A call to
    * <code>commit</code> or <code>rollback</code> completes a transaction. A call to
    * <code>checkpoint</code> will not complete a transaction.
    */
   @Override
   public boolean isComplete() {
      return _complete;
   }

   /**
    * Ask the graph database to perform vendor specific pre commit 
    * requests.
    */
   private void preCommitTransaction() {
      _graph.preCommitTransaction();
   }

   /**
    * End a transaction by setting the complete flag and then ask
    * the current session to clean up this transaction.
    */
   private void endTransaction() {
      // The flag is set first so the transaction counts as ended even if a policy teardown or the
      // graph callback throws.
      _complete = true;
      setPolicies(_policies, false);
      _graph.endTransaction(this, _session);
   }

   /**
    * Checkpoint the current transaction.
    */
   private void checkpointTransaction() {
      _graph.checkpointTransaction(this, _session);
   }

   /**
    * Verify we have a transaction that is still valid.
    */
   private void ensureTransaction()
   {
      if (_complete) {
         throw InvalidOperationException.NOT_IN_TRANSACTION();
      }
   }

   /* (non-Javadoc)
    * @see com.solnevia.policies.DataPolicyAware#getDataPolicies()
    */
   @Override
   public PolicyChain getDataPolicies()
   {
      return _policies;
   }

   /* (non-Javadoc)
    * @see com.solnevia.policies.DataPolicyAware#setDataPolicies(com.solnevia.policies.PolicyChain)
    */
   @Override
   public PolicyChain setDataPolicies(PolicyChain policies)
   {
      PolicyChain oldPolicies = _policies;
      
      // The placement worker receives the new chain, which may be null, before the session
      // policies in it are set up.
      _sessionData.getPlacementWorker().setPolicies(policies);
      _policies = policies;

      setPolicies(_policies, true);
      // Returns the chain that was in effect before, possibly null.
      return oldPolicies;
   }
}
