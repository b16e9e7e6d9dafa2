package com.solnevia.impl.util;

import com.solnevia.EdgeHandle;
import com.solnevia.navigation.Qualifier;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class is used to convert Iterable edge handles to SolneVia edges.
 * In order to use this, set the qualifier on the constructor if this is to be
 * used, do not alter the source iterator.
 * 
 *
 * @param <T>
 */
public abstract class EdgeHandleConvertor<T> implements Iterator<T> 
{
    protected Iterator<EdgeHandle> 	_source = null;
    /**
     * Subclasses must set both fields in findNext and call it once to prime the first item;
     * neither constructor does.
     */
    protected boolean 				_hasNextItem = false;
    protected T    					_nextItem = null;
    protected Qualifier 			_qualifier = null;

    // To be used with qualifier constructor
    protected EdgeHandleConvertor(Iterator<EdgeHandle> iterator, Qualifier qualifier)
    {
        _qualifier = qualifier;
        _source = iterator;
    }

    protected EdgeHandleConvertor(Iterator<EdgeHandle> iterator)
    {
        _qualifier = null;
        _source = iterator;
    }

    @Override
    public boolean hasNext()
    {
        // Depends only on the flag findNext sets; next depends only on _nextItem being non-null.
        return _hasNextItem;
    }

    @Override
    /**
     * Return the current item and advance to the next qualified one.
     */
    public T next()
    {
        if (_nextItem == null)
        {
            throw (new NoSuchElementException());
        }
        
        T item = _nextItem;
        // findNext must clear _nextItem when the source runs out, or next keeps returning the last
        // item.
        findNext();        
        return item;
    }
   
    /**
     * Cannot remove objects using Iterator
     */
    public void remove() 
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * This method will set the next instance in the iteration to hold a
     * qualified object.
     */
    protected abstract void findNext();
}
