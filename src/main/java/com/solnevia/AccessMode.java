package com.solnevia;

/**
 * The AccessMode enumeration defines the access mode that may be set on a
 * transaction when the default access mode is not enough.
 * 
 * @see GraphDatabase#beginTransaction(AccessMode)
 */
public enum AccessMode
{
    /**
     * Read only
     */
    READ,
    
    /**
     * Reads and writes enabled
     */
    READ_WRITE
}
