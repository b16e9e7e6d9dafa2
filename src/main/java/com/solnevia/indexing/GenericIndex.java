package com.solnevia.indexing;

import com.solnevia.Element;

/**
 * Exposes the capabilities of indexing for fast lookup of Nodes, Edges or user defined objects implementing the Element interface.
 *
 * @param <T> The type of base object stored in this index.  May implement the Node, Edge or Element interfaces.
 */
public interface GenericIndex<T extends Element> extends ExternalIndex<T>
{
    /**
     * Adds an object to the index.
     * @param object The object to be added.
     * @throws IndexException If an error occurs trying to add the object to the index.
     */
    public void put(T object) throws IndexException;
    
    /**
     * Returns an iterable for all elements in the index with the given value.
     * @param value The value to be searched for.
     * @return An iterable over all elements in the index with the given value.
     * @throws IndexException If an error occurs in retrieving the iterable.
     */
    public IndexIterable<T> get(Object value) throws IndexException;
    
    /**
     * Returns an iterable for all elements in the index with the given field and value.
     * @param field The field to be searched for.
     * @param value The value that the field should have.
     * @return An iterable over all elements in the index with the given field and value.
     * @throws IndexException    If an error occurs in retrieving the iterable.
     */
    public IndexIterable<T> get(String field, Object value) throws IndexException;
    
    /**
     * Retrieve an iterable over a range of elements in the index with values between the two provided values.
     * @param minIncluded The minimum value of elements to be returned in the iterable.
     * @param maxExcluded The maximum value of elements to be returned in the iterable.
     * @return  An iterable over elements in the index with values in the range [minIncluded,maxExcluded).
     * @throws IndexException    If an error occurs in retrieving the iterable.
     */
    public IndexIterable<T> getRange(Object minIncluded, Object maxExcluded) throws IndexException;
    
    /**
     * Expects that the index would only have one object for the given key.  Will return the object
     * or <code>null</code> if there are none.  If the index contains multiple objects with the key, the
     * first object encountered will be returned.
     * @param key The key to search for.
     * @return  The first, or only element in the index that matches the key (or <code>null</code> if no object is found).
     * @throws IndexException    If an error occurs in retrieving the record.
     */
    public T getSingleResult(Object key) throws IndexException;
    
    /**
     * Expects that the index would only have one object for the given key.  Will return the object
     * or <code>null</code> if there are none.  If the index contains multiple objects with the key, the
     * first object encountered will be returned.
     * @param field The field to be searched for.
     * @param value The value of the field to be searched for.
     * @return  The first, or only element in the index that matches the given field and value (or <code>null</code> if no object is found).
     * @throws IndexException    If an error occurs in retrieving the record.
     */
    public T getSingleResult(String field, Object value) throws IndexException;
    
    /**
     * Removes an object from the index.
     * @param object The object to be removed.
     * @throws IndexException If an error occurs trying to remove the object.
     */
    public void remove(T object) throws IndexException;
    
    /**
     * Counts the number of elements in the index that match the key exactly.
     *
     * @param key The key to match the number of elements in the index for.
     * @return The number of elements in the index that match the key exactly.
     * @throws IndexException    If an error occurs in retrieving the record.
     */
    public long count(Object key) throws IndexException;
    
    /**
     * Returns the number of elements in the entire index.
     * @return The number of elements in the entire index.
     * @throws IndexException    If an error occurs in retrieving the records.
     */
    public long size() throws IndexException;
    
    /**
     * Restores integrity for the underlying index of this instance.
     * @throws IndexException If a problem occurs while trying to restore integrity or there is no recovery action.
     */
    public void restoreIntegrity() throws IndexException;

    /**
     * Returns an iterable over all elements in the index.
     * @return An iterable over all elements in the index.
     * @throws IndexException If an error occurs in retrieving the iterable.
     */
    public IndexIterable<T> getAllElements() throws IndexException;
}
