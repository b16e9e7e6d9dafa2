/*
 * Holds a named pipeline locator's host and path, which cannot be changed after construction.
 * update only checks that the given host and path equal the stored ones, treating two nulls as
 * equal, and throws a property conflict otherwise. isHostOnly is true when a host is set without a
 * path.
 */
package com.solnevia.impl.plugins.pbp.pipelining;

import com.solnevia.ConfigurationException;

/**
 * Contact information for a PBP Pipeline Locator -
 * its name, host and path.
 */
public class PipelineLocation
{
	private String name;
	private String host;
	private String path;
	
	public PipelineLocation(String name, String host, String path)
	{
		this.name = name;
		this.path = path;
		this.host = host;
	}

	public String getName()
	{
		return name;
	}

	public String getHost()
	{
		return host;
	}

	public String getPath()
	{
		return path;
	}
	
	public boolean isHostOnly()
	{
		return (host != null) && (path == null);
	}
	
	public void update(String host, String path) throws ConfigurationException
	{
		// With host "a" and no path stored, update("a", null) passes, while update("a", "p")
		// throws.
		final boolean noChanges = (   (this.host == null ? host == null : this.host.equals(host))
								   && (this.path == null ? path == null : this.path.equals(path)));
		if (!noChanges)
		{
			throw ConfigurationException.PROPERTY_CONFLICT("Location details for location " + name 
							+ " [" + this.host + ":" + this.path + "] have been changed to [" 
							+ host + ":" + path + "]. Changing an existing locations details is" 
							+ " not supported, although a new location may be added and used."
							+ " Please update configuration to include a new location with the"
							+ " required properties.");
		}
	}
}
