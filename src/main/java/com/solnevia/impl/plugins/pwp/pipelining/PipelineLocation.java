/*
 * Holds a location's name, host and path, set once by the constructor; update never stores
 * anything and only throws when the given host or path differs from the stored one.
 */
package com.solnevia.impl.plugins.pwp.pipelining;

import com.solnevia.ConfigurationException;

/***
 * A named location given by host and path. The details of an existing location cannot be changed.
 */
public class PipelineLocation {

	private String name;
	private String host;
	private String path;
	
	public PipelineLocation(String name, String host, String path) {
		this.name = name;
		this.path = path;
		this.host = host;
	}

	public String getName() {
		return name;
	}
	
	public String getHost() {
		return host;
	}
	
	public String getPath() {
		return path;
	}
	
	/**
	 * True when a host is set and the path is null.
	 */
	public boolean isHostOnly() {
		return (host != null && path == null);
	}
	
	public void update(String host, String path) throws ConfigurationException {

		// Null-aware comparison: two nulls match, so host "a" against "b", or path null against
		// "x", counts as a change.
		boolean changed = (this.host == null ? host != null : !this.host.equals(host)) || 
				   (this.path == null ? path != null : !this.path.equals(path));
		if(changed)
			throw ConfigurationException.PROPERTY_CONFLICT(
				"Location details for location " + this.name + " [" + 
				this.host + ":" + this.path + "]" +
				" have been changed to [" + host + ":" + path + "]." +
				" Changing an existing locations details is not supported," +
				" although a new location may be added and used. Please update configuration to" +
				" include a new location with the required properties.");
	}
}
