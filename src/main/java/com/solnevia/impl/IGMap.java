/*
 * Wraps a persistent string-keyed map that stays null until initialize creates it. Each read
 * fetches this object first, and each write marks it modified first. Subclasses can copy out every
 * key through getStringKeys.
 */
package com.solnevia.impl;

import com.objy.db.app.ooObj;
import com.objy.db.util.ooMap;

import java.util.Iterator;

public class IGMap extends ooObj 
{
	private ooMap _internalsMap = null;
	
	/**
	 * The name argument is ignored, and the map is still null after construction.
	 */
	public IGMap( String name )
	{
	}
	
	public void initialize()
	{
		markModified();
		_internalsMap = new ooMap();
		cluster(_internalsMap);
	}
	
	public Object lookup( String name )
	{
		fetch();
		return _internalsMap.lookup(name);
	}
	
	public boolean isMember( String name )
	{
		fetch();
		return _internalsMap.isMember(name);
	}
	
	public void replace( Object obj, String name )
	{
		markModified();
		_internalsMap.replace(obj, name);
	}
	
	public void add( Object obj, String name )
	{
		markModified();
		_internalsMap.add(obj, name);
	}

	public void remove( String name )
	{
		markModified();
		_internalsMap.remove(name);
	}
	
	protected String[] getStringKeys()
	{
		fetch();
		// The array is sized from the element count, so it has one slot for each key the iterator
		// yields.
		int nKeys = (int)_internalsMap.getElementCount();
		String[] result = new String[nKeys];
		Iterator iter = _internalsMap.keys();
		int i = 0;
		while( iter.hasNext() )
		{
			String name = (String) iter.next();
			result[i++] = name;
		}
		return result;
	}
}
