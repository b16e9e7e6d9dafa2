/*
 * Common operations of an index over Element objects: adding, removing, counting and looking up
 * elements by key and value, reporting the indexed class, fields and index name, and dropping the
 * index; GenericIndex and LuceneIndex extend it.
 */
package com.solnevia.indexing;

import com.solnevia.Element;

public interface ExternalIndex<T extends Element>
{
    public void put(T element) throws IndexException;
    
    public void remove(T element) throws IndexException;
    
    public long count(String key, Object value) throws IndexException;
    
    public IndexIterable<T> get(String key, Object value) throws IndexException;
    
    public Class getIndexClass() throws ClassNotFoundException;
    
    public String getIndexedClassName();
    
    public String[] getIndexedFieldNames() throws IndexException;
    
    public String getIndexName();
    
    public T getSingleResult(String key, Object value) throws IndexException;
    
    public void drop() throws IndexException;
}
