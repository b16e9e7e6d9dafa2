// Stand-in for the host object-database API: thrown when an operation needs no open transaction.
package com.objy.db;

public class TransactionInProgressException extends ObjyRuntimeException
{
    public TransactionInProgressException(String message)
    {
        super(message);
    }
}
