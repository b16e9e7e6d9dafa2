/*
 * Maps elements of an iterator through performConversion, dropping null source elements and null
 * results. Both convert and filter give a lazy iterator that converts one element ahead of what
 * the caller has taken.
 */
package com.solnevia.impl.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class is used to convert one iterated object into another based on a defined filter.
 * 
 *
 * @param <T>
 */
public abstract class IterationConvertor<T, U>
{
	protected abstract U performConversion(T next);
	
    public Iterator<U> convert(final Iterator<T> iterator)
    {
        return new ConvertIterator(iterator);
    }
    
    public Iterable<U> filter(final Iterable<T> iterable)
    {
        return new Iterable<U>()
        {
            public Iterator<U> iterator()
            {
                // Each call asks the source iterable for a fresh iterator, so the result can be
                // traversed again whenever the source can.
                return convert(iterable.iterator());
            }
        };
    }
    
    
    private class ConvertIterator implements Iterator<U>
    {
    	private Iterator<T> iterator;
        private U 	next;
        
        private ConvertIterator(Iterator<T> iterator)
        {
            this.iterator = iterator;
            // Reads ahead at construction, so performConversion may run on the first element
            // before any hasNext call.
            toNext();
        }
        
        public boolean hasNext()
        {
            return next != null;
        }
        
        public U next()
        {
            if ( next == null ) throw new NoSuchElementException();
            final U result = next;
            toNext();
            return result;
        }
        
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
        
        private void toNext()
        {
            // Null marks the end, so a null conversion result is skipped; for source a, null, b
            // where b converts to null, only the result for a is returned.
            next = null;
            while(iterator.hasNext()) 
            {
                final T result = iterator.next();
                if(result == null) continue;
                final U value = performConversion(result);
                if(value != null)
                {
                    next = value;
                    break;
                }
            }
        }
    }
}
