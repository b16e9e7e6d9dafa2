package com.solnevia.indexing;

import com.solnevia.GraphException;

/**
 * An exception within the SolneVia indexing framework.
 *
 */
public class IndexException extends GraphException
{
    /**
     * Leaves both the message and the cause null.
     */
    public IndexException()
    {
    }

    /**
     * The factory methods return the exception without throwing it. Callers must throw it.
     */
    public static IndexException MISSING_INDEX_SPEC(String indexName, String placer)
    {
        return new IndexException("Found an index [" + indexName + "] for placer [" + placer +  "] that has no index specification.");
    }

    public static IndexException MISSING_KEY_SPEC(String indexName, String placer)
    {
        return new IndexException("Found an index [" + indexName + "] for placer [" + placer +  "] that has no key specification.");
    }

    /**
     * Constructs a new <tt>IndexException</tt> with the specified detail message and cause.
     *
     * @param message the detail message.
     * @param cause   the cause, either another Throwable or <tt>null</tt>.
     */
    public IndexException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Constructs a new <tt>IndexException</tt> with the specified detail message and
     * <tt>null</tt> as the cause.
     *
     * @param message the detail message.
     */
    public IndexException(String message)
    {
        super(message);
    }

    /**
     * Constructs a new <tt>IndexException</tt> with <tt>null</tt> as its detail message,
     * and the specified cause.
     * @param cause   the cause, either another Throwable or <tt>null</tt>.
     */
    public IndexException(Throwable cause)
    {
        super(cause);
    }
}
