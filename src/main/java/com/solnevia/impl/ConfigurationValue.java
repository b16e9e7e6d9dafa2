package com.solnevia.impl;

import com.objy.db.app.ooObj;

/**
 * A persistent string held in the graph configuration map under a name.
 */
public class ConfigurationValue extends ooObj
{
	private String value;

	public ConfigurationValue()
	{
		value = null;
	}

	public String getValue()
	{
		fetch();
		return value;
	}

	public void setValue(String value)
	{
		markModified();
		this.value = value;
	}
}
