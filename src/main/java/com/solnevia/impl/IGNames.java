/*
 * Maps names to persistent objects in a map owned by this object, which only initialize creates,
 * so after the constructor alone every method hits a null map. Lookups, membership tests and key
 * iteration fetch this object first. add, replace and remove mark it modified before changing the
 * map.
 */
package com.solnevia.impl;

import com.objy.db.app.Iterator;
import com.objy.db.app.ooObj;
import com.objy.db.util.ooMap;

///////////////////////////////////////////////////////////////////////////////
/**
 * The IGNames class is the central point for persistent object names.
 */
///////////////////////////////////////////////////////////////////////////////
public class IGNames extends ooObj 
{
	private ooMap _namesMap;
	
	/** 
	 * Constructor doesn't init persist values, initialize has to be called.
	 */
	public IGNames()
	{
		_namesMap = null;
	}
	
	public void initialize()
	{
		markModified();
		_namesMap = new ooMap();
		cluster(_namesMap);
	}
	
	public Object lookup( String name )
	{
		fetch();
		return _namesMap.lookup(name);
	}
	
	/**
	 * Unlike IGMap, the keys are handed out as an iterator rather than copied into an array.
	 */
	public Iterator	keys()
	{
		fetch();
		return _namesMap.keys();
	}
	
	public boolean isMember( String name )
	{
		fetch();
		return _namesMap.isMember(name);
	}
	
	public void replace( Object obj, String name )
	{
		markModified();
		_namesMap.replace(obj, name);
	}
	
	public void add( Object obj, String name )
	{
		markModified();
		_namesMap.add(obj, name);
	}
	
	public void remove( String name )
	{
		markModified();
		_namesMap.remove(name);
	}

}
