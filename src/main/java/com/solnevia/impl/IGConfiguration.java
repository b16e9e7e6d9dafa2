/*
 * Keeps named configuration entries in a persistent map owned by this object; each entry is either
 * a ConfigurationValue wrapping a string or any other persistent object. Readers fetch this object
 * and look names up, getting null when a name is absent. Writers mark it modified, place new
 * entries beside it and add them to the map. initialize must run first, because the map is null
 * until then.
 */
package com.solnevia.impl;

import com.objy.db.app.PlacementConditions;
import com.objy.db.app.ooObj;
import com.objy.db.util.ooMap;

///////////////////////////////////////////////////////////////////////////////
/**
 * The IGConfiguration class is the central point for all configuration needs.
 */
///////////////////////////////////////////////////////////////////////////////
public class IGConfiguration extends ooObj 
{
	private ooMap _configMap;
	
	/** 
	 * Constructor doesn't init persist values, initialize has to be called.
	 */
	public IGConfiguration()
	{
		_configMap = null;
	}
	
	public void initialize()
	{
		markModified();
		_configMap = new ooMap();
		cluster(_configMap);
	}
	
	public boolean hasConfigurationItem( String name )
	{
		fetch();
		return _configMap.isMember(name);
	}
			
	public String getConfigurationStringValue( String name )
	{
		ooObj value = getConfigurationObject(name);
		
		if (value != null) {
			if (value instanceof ConfigurationValue) {
				return ((ConfigurationValue) value).getValue();
			}
		}
		return null;
	}
	
	public void setConfigurationStringValue(String name, String value)
	{
		markModified();
		// The name must be absent or hold a ConfigurationValue, since another type stored under it
		// makes this cast throw.
		ConfigurationValue configValue = (ConfigurationValue) getConfigurationObject(name);
		
		if (configValue == null) {
			configValue = new ConfigurationValue();
			configValue.persist(new PlacementConditions(null, this));
			setConfigurationObject(name, configValue);
		}
		configValue.setValue(value);
	}

	public void setConfigurationObject(String name, ooObj value)
	{
		_configMap.forceAdd(value, name);
	}
	
	public void addStatisticsManager(String name, ooObj value) 
	{
		value.persist(new PlacementConditions(null, this));
		setConfigurationObject(name, value);
	}
	
	public ooObj getConfigurationObject( String name )
	{		
		fetch();
		// Checking membership first turns a missing name into null instead of looking it up in the
		// map.
		if( !hasConfigurationItem(name) )
			return null;
		return (ooObj) _configMap.lookup(name);
	}
}
