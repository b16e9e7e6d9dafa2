/*
 * Base for iterators that walk a native handle iterator identified by a pointer held as a long,
 * with subclasses supplying getNextHandle to fetch each item through the binding. findNext
 * prefetches into _nextItem and sets _hasNextItem; the constructor does not call it, so findNext
 * must run before the first hasNext() or next() can report an item. A pointer of 0 marks the
 * closed state: close releases the native iterator once and zeroes the pointer, and finalize
 * closes it if still open.
 */
package com.solnevia.impl.util;

import com.solnevia.GraphRuntimeException;
import com.objy.pm.IGBinding;

import java.util.NoSuchElementException;

public abstract class ObjectivityEdgeHandleIterator<T> implements CloseableIterator<T>
{
    private IGBinding _handleBinding;
    private long _ptrAsLong;
    private boolean _hasNextItem = false;
    private T _nextItem;

    protected ObjectivityEdgeHandleIterator(IGBinding binding, long ptr)
    {
        _handleBinding = binding;
        _ptrAsLong = ptr;
    }

    @Override
    public boolean hasNext()
    {
        return _hasNextItem;
    }

    @Override
    public T next()
    {
        if (_nextItem == null)
            throw new NoSuchElementException();

        T out = _nextItem;
        findNext();
        return out;
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    protected void findNext()
    {
        _hasNextItem = false;
        _nextItem = null;

        // Only a positive pointer is read, so after close sets it to 0 the iterator reports no
        // items.
        if (_ptrAsLong > 0)
        {
            _nextItem = getNextHandle(_handleBinding, _ptrAsLong);
            
            if (_nextItem != null)
                _hasNextItem = true;
        }
    }

    protected abstract T getNextHandle(IGBinding binding, long ptr);

    @Override
    public void close()
    {
        if (_ptrAsLong != 0)
        {
            _handleBinding.handleItrClose(_ptrAsLong);
            _ptrAsLong = 0;
        }
    }

    public void throwIfClosed()
    {
        if (_ptrAsLong == 0)
            throw new GraphRuntimeException("Attempted operation on a closed object");
    }

    /**
     * Returns true if the object is closed.
     * 
     * @return True if the object is in a closed state.
     */
    public boolean isClosed()
    {
        return (_ptrAsLong == 0);
    }

    @Override
    public synchronized void finalize()
    {
        if (_ptrAsLong != 0)
        {
            close();
        }
    }
}
