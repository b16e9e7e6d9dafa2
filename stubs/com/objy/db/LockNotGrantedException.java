// Stand-in for the host object-database API: thrown when a lock is not granted within the wait option.
package com.objy.db;

import com.objy.db.app.TransactionInfo;
import com.objy.db.app.ooId;

public class LockNotGrantedException extends ObjyRuntimeException
{
    private final ooId oid;
    private final TransactionInfo[] transactions;

    public LockNotGrantedException(String message, ooId oid, TransactionInfo[] transactions)
    {
        super(message);
        this.oid = oid;
        this.transactions = transactions;
    }

    /** The object whose lock was requested. */
    public ooId getOID()
    {
        return oid;
    }

    /** The transactions holding the conflicting locks, or null when unknown. */
    public TransactionInfo[] getTransactions()
    {
        return transactions;
    }
}
