/*
 * Static factory methods build StorageException instances with fixed messages, and most of them
 * wrap a causing Throwable so the underlying failure stays reachable through getCause. The
 * factories only construct and return the exception, so the caller must throw it. Factories
 * without a Throwable parameter report conditions this layer detects itself, such as a full
 * database or a nested transaction. The four constructors forward to GraphRuntimeException, so any
 * StorageException (including a VersionException) can be caught as that broader type.
 */
package com.solnevia;

import com.objy.db.app.ooId;

/**
 * Represents a persistent storage error in GraphDatabase.
 */
public class StorageException extends GraphRuntimeException {

    /**
     * Wraps t as the cause, so the message stays generic while the cause keeps the original
     * failure detail.
     */
    public static StorageException ELEMENT_ALREADY_PERSISTENT(Throwable t) { return new StorageException("Cannot add element to database, it is already persisted", t); }
    /**
     * The name is placed between single quotes, so a name of "social" yields "The graph instance
     * 'social' is already open".
     */
    public static StorageException DATABASE_ALREADY_OPEN(String name, Throwable t) { return new StorageException("The graph instance '" + name + "' is already open", t); }
    public static StorageException ERROR_CREATING_PLACEMENT(Throwable t) { return new StorageException("Error initializing storage for placement strategy",t); }
    public static StorageException ERROR_CREATING_STATISTICS(Throwable t) { return new StorageException("Error initializing storage for graph statistics",t); }
    public static StorageException CHECKPOINT_ERROR(Throwable t) { return new StorageException("Error checkpointing transaction",t); }
    public static StorageException COMMIT_ERROR(Throwable t) { return new StorageException("Error committing transaction",t); }
    public static StorageException ROLLBACK_ERROR(Throwable t) { return new StorageException("Error rolling back transaction",t); }
    public static StorageException UPGRADE_ERROR(Throwable t) { return new StorageException("Error upgrading transaction mode",t); }
    public static StorageException ERROR_READING_CONTAINER_LIST(Throwable t) { return new StorageException("Error retrieving container list from placement",t); }
    /**
     * No cause is attached, because this condition is raised directly rather than translated from
     * another exception.
     */
    public static StorageException DATABASE_FULL() { return new StorageException("No free container space left in database, please configure more"); }
    /**
     * Both numbers are concatenated as given: max 1000 and current 1001 yield "limit (1000) ...
     * exceeded (1001)". The factory does not compare them, so the caller decides when the limit is
     * exceeded.
     */
    public static StorageException ELEMENT_COUNT_EXCEEDED(long max, long current) { return new StorageException("The current license limit ("+max+") for Edge and Vertex count has been exceeded ("+current+")"); }
    public static StorageException LICENSE_VERSION_UNSUPPORTED(String licenseVersion, String igVersion) { return new StorageException("The license version ("+licenseVersion+") is not valid for the current version of SolneVia ("+igVersion+")"); }
    public static StorageException SCHEMA_ERROR(Throwable t) { return new StorageException("Unable to create graph model schema", t); }
    public static StorageException VERSION_ERROR(Throwable t) { return new StorageException("Unable to persist graph version", t); }
    public static StorageException TRANSACTION_ERROR(Throwable t) { return new StorageException("Unable to start transaction", t); }
    public static StorageException NESTED_TRANSACTION() { return new StorageException("The current thread is already in an active transaction, nested transactions are not supported"); }
    /**
     * Takes raw long ids, so an origin of 5 and a target of 0 print as "origin [5] target [0]".
     */
    public static StorageException INVALID_ENDPOINT_EXCEPTION(long origin, long target) {
      return new StorageException("Unable to add an edge with an invalid endpoint: origin [" + origin + "] target [" + target + "]."); }
    /**
     * Calls getString on origin while building the message, so passing a null ooId raises a
     * NullPointerException instead of returning this exception.
     */
    public static StorageException INVALID_ORIGIN_ENDPOINT_EXCEPTION(ooId origin) {
      return new StorageException("Unable to add an edge with an invalid endpoint: Origin [" + origin.getString() + "]."); }
    /**
     * Mirrors the origin variant for the target end and has the same null behavior, because
     * getString is called on target.
     */
    public static StorageException INVALID_TARGET_ENDPOINT_EXCEPTION(ooId target) {
      return new StorageException("Unable to add an edge with an invalid endpoint: Target [" + target.getString() + "]."); }
    public static StorageException TRANSACTION_LOCK_NOT_GRANTED(Throwable t) { return new StorageException("A lock could not be obtained for the object", t); }
    /**
     * Puts both placement names in brackets and keeps t as the cause.
     */
    public static StorageException PLACEMENT_UPGRADE_ERROR(String oldName, String newName, Throwable t) {
       return new StorageException("Unable upgrade existing placement manager [" + oldName + "]"
                                       +" to the proposed type [" + newName + "]", t); }
    /**
     * The message contains embedded newlines, so it prints as three lines.
     */
    public static StorageException TRANSACTION_DEADLOCK(Throwable t) { return new StorageException("A deadlock occured when attempting to write the object.\nThis is generally caused by a multi-threaded edge ingest in which two\nvertex pairs are locked in reverse order within a transaction.", t); }
    public static StorageException TRANSACTION_GENERAL(Throwable t) { return new StorageException("An unexpected error occurred during update", t); }
    public static StorageException ERROR_CREATING_INDEXDB(Throwable t) { return new StorageException("Could not initialize the index database.", t); }
    public static StorageException ERROR_DROPPING_DBINDEX(String indexName, Throwable t) { return new StorageException("Could not drop the index ["+indexName+"].", t); }
    public static StorageException FETCH_ERROR(Throwable t) { return new StorageException("Target object could not be read (fetched) from storage", t); }
    /**
     * The message starts with t.getMessage(), which appears as "null" if t has no message. Only t
     * becomes the cause, so cleanup contributes just its message text and not its stack trace.
     */
    public static StorageException ERROR_ON_DELETE(Throwable t, Exception cleanup) { return new StorageException(t.getMessage()+ ". An exception was also thrown while cleaning up the database ["+cleanup.getMessage()+"].", t); }
    public static StorageException ERROR_CONNECTION_NOT_CLOSED(Throwable t) { return new StorageException("The connection to this database must be explicitly closed prior to deleting it.", t); }
    public static StorageException ON_MODEL_LOAD_ERROR(String modelName, Throwable t) { return new StorageException("Unable to import and/or configure model ["+modelName+"]", t); }

    /**
     * Creates the exception with no message or cause set here.
     */
    public StorageException() {
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }

    public StorageException(String message) {
        super(message);
    }

    /**
     * With only a cause, any message comes from the superclass's handling of that cause.
     */
    public StorageException(Throwable cause) {
        super(cause);
    }
}
