package com.solnevia.indexing;

import com.solnevia.Element;

/**
 * Represents a generic Index for the database and provides base methods that will be broadly implemented.
 * The shared methods allow default behaviour between automatic and manual indexes.<br><br>
 * @param <T> The type of the objects that this index contains.
 *
 */
public interface Index<T extends Element> {
    /**
     * Delegate to the index to count the number of items that satisfy the query.
     * @param value The value of the indexed field to match.
     * @return The number of elements that satisfy the query.
     * @throws IndexException
     */
    public long count(Object value) throws IndexException;

    /**
     * Delegate to the index to obtain an iterator that iterates over the query results.
     * @param value The value of the indexed field to match.
     * @return An iterable that iterates over all elements that satisfy the query.
     * @throws IndexException
     */
    public IndexIterable<T> get(Object value) throws IndexException;

    /**
     * Gets the Class object of the class indexed by this index.
     * @return The Class object of the class indexed by this index.
     * @throws ClassNotFoundException
     */
    public Class getIndexClass() throws ClassNotFoundException;

    /**
     * Gets the name of the class indexed by this Index.
     * @return The name of the class indexed by this Index.
     */
    public String getIndexedClassName();

    /**
     * Gets a list of the names of all fields managed by this index.
     * @return A list of the names of all fields managed by this index.
     * @throws IndexException
     */
    public String[] getIndexedFieldNames() throws IndexException;

    /**
     * Gets the name of this index.
     * @return The name of this index.
     */
    public String getIndexName();

    /**
     * Convenience method that exposes the indexing/query engine's functionality for retrieving a single item using a query and an index.
     * This method does not exception if two results are returned, instead it will just return the first result.
     * @param value The value to pass to the query engine.  For example, if an index exists on the 'name' property for the 'Person' type, then this might be set to "John Doe".  Only valid types can be passed depending upon the index.
     * @return A single item or null if one was not found.
     * @throws IndexException If the index engine is not properly initialized, or the value parameter is set to an invalid value.
     */
    public T getSingleResult(Object value) throws IndexException;

    /**
     * Drop all indexed entries associated with this index.<br><br>
     * <b>Warning: After use the index object is invalid and cannot be used.</b>
     * @throws IndexException
     */
    public void drop() throws IndexException;
}
