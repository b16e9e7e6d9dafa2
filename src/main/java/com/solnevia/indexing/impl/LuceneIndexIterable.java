/*
 * Walks a lookup result list in order; the list must be an ArrayList because of the cast in the
 * constructor. The cursor lives in this object's fields, so every iterator it returns shares one
 * position and the results can be walked only once.
 */
package com.solnevia.indexing.impl;

import com.solnevia.Element;
import com.solnevia.indexing.IndexException;
import com.solnevia.indexing.IndexIterable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * Iterable over the results of a LuceneIndex lookup.
 *
 * @param <T> the element type of the results
 */
public class LuceneIndexIterable<T extends Element> implements IndexIterable<T>
{
	
	private boolean _hasNext;
	private int _nextIndex = 0;
	
	private ArrayList<T> returnList;

	public LuceneIndexIterable(List<T> l) throws IndexException
	{
		 returnList = (ArrayList<T>) l;
		if (l.size()> 0)
			this._hasNext = true;
	}

	@Override
	public void close()
	{
		//do nothing, no resource in use
	}

	@Override
	public Iterator<T> iterator()
	{
		return new Iterator<T>()
			{
	
				@Override
				public boolean hasNext()
				{
					return _hasNext;
				}
		
				@Override
				public T next()
				{
					if (!_hasNext)
						return null;
					
					T result = returnList.get(_nextIndex);
					_nextIndex++; 
					// For a two-element list, the second call raises _nextIndex to 2 and clears
					// _hasNext, so later calls return null.
					if(_nextIndex >= (returnList.size())  )  
						_hasNext = false;
					return result;
				}
				
				@Override
				public void remove()
				{
					throw new UnsupportedOperationException();
				}
			};
	}
}
