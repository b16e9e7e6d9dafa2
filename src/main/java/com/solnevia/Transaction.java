package com.solnevia;

import com.solnevia.policies.PolicyChain;

/**
 * Represents a transaction started for use with the SolneVia database. The transaction is associated with one or more
 * {@link Instance} objects. Transactions can be started as regular transactions and upgraded to internal transactions or can
 * be started as internal or update transactions.
 *
 */
public interface Transaction {

    /**
     * Rolls back (or aborts) the transaction. The database will have no record of this transaction and any effects resulting
     * from this transaction. Note that if the transaction mode was upgraded from a regular user transaction to an update
     * transaction, only the second updates are rolled back and the existing data is retained.
     */
    void rollback();
    
    /**
     * Checkpoint the transaction. The database will write the current state of the transaction to ensure that, in case 
     * of failure, the transaction (up to this point) will be restored.
     */
    void checkpoint();
    
    /**
     * Checkpoint the transaction. The database will write the current state of the transaction to ensure that, in case 
     * of failure, the transaction (up to this point) will be restored. Setting renewTimeout to true will have the 
     * transaction renew its timeout period at the checkpoint, helping to prevent long-lived transactions from timing
     * out.
     *
     * @param renewTimeout determines whether the timeout period is renewed at the checkpoint
     */
    void checkpoint(boolean renewTimeout);    

    /**
     * Upgrades the transaction mode ("promotes") from a regular user transaction to an update transaction.
     * This method has no effect if the current transaction is already set to an access mode level of UPDATE.
     * An upgrade is only available from a transaction that is already open. Upgrading a transaction can be useful if the
     * client application starts with a read access.
     * @throws StorageException If the transaction could be not be updated.
     */
    void upgrade();

    /**
     * Commits the changes made to the persistent store and releases the locks obtained for the data being updated.
     * @throws StorageException If the transaction cannot be committed or there is an underlying problem with the storage
     * layer.
     */
    void commit();

    /**
     * Completes the transaction. While this is not normally required or necessary,
     * this method should be used when a transaction has been started but then not used prior to committing the transaction.
     * Using the {@link #commit()} method could cause a SevereException error to be thrown.
     */
    void complete();

    /**
     * Returns the current access mode of the transaction.
     * @return Current transaction mode.
     */
    AccessMode getAccessMode();

    /**
     * Returns whether the current transaction has been completed.
     * @return <b>true</b> if the transaction was started, been used to perform a data change and the transaction has been either committed or rolled back.
     */
    boolean isComplete();

    /**
     * Returns whether the current transaction has been committed.
     * @return <b>true</b> if the transaction was started, been used to perform a data change and the transaction has been committed.
     */
    boolean isCommitted();

    /**
     * Returns the active policies set for the transaction.
     * @return PolicyChain The chain of Policy objects that are currently active for the transaction. Returns null if no policies are in place.
     */
    PolicyChain getDataPolicies();

    /**
     * Sets the active policies to be used for the transaction. This allows you to apply
     * business logic to the creation, retrieval, deletion, traversal and/or navigation of source data in the database.
     * 
     * <p/>
     * Use instances of the relevant {@link Policy} class to apply policy settings. 
     * Policies can also be chained together for more complex settings by using the {@link PolicyChain} class.
     * 
     * <p/>
     * To remove all policies set for a transaction, use this method to set the PolicyChain to null.
     *
     * @param policyChain The chain of policies to add 
     * @return PolicyChain The chain of Policy objects that were previously set for the transaction. Returns null if no policies were previously set.
     * @see com.solnevia.policies
     */
    PolicyChain setDataPolicies(PolicyChain policyChain);
}
