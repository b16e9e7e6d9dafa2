// Stand-in for the host object-database API: a transaction holding a lock, as reported by LockNotGrantedException.
package com.objy.db.app;

public class TransactionInfo
{
    private final ooId oid;
    private final int processId;
    private final long transactionId;

    public TransactionInfo(ooId oid, int processId, long transactionId)
    {
        this.oid = oid;
        this.processId = processId;
        this.transactionId = transactionId;
    }

    public ooId getOID()
    {
        return oid;
    }

    public int getProcessID()
    {
        return processId;
    }

    public long getTransactionID()
    {
        return transactionId;
    }
}
