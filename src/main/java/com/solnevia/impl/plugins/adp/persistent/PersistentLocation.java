/*
 * Persistent named storage location, given by a host and a path, linked to many storage entries
 * and to one zone. Host and path are fixed once created: update only checks that the incoming
 * configuration still matches and throws a property conflict if it does not. moveZones relinks the
 * location from one zone to another.
 */
package com.solnevia.impl.plugins.adp.persistent;

import com.solnevia.ConfigurationException;
import com.objy.db.app.ManyToOne;
import com.objy.db.app.OneToMany;
import com.objy.db.app.ToManyRelationship;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooObj;

public class PersistentLocation extends ooObj
{
	private String name;
	private String host;
	private String path;
	private ToManyRelationship storage;
	private ToOneRelationship zone;
	
	public static OneToMany storage_Relationship()
	{
		return new OneToMany("storage", "com.solnevia.impl.plugins.adp.persistent.PersistentStorage", "location", (byte) 3, (byte) 3, false, false, (byte) 3);
	}
	
	public static ManyToOne zone_Relationship()
	{
		// Names "locations" on PersistentZone as the inverse field, so forming zone here also adds
		// this location to that zone.
		return new ManyToOne("zone", "com.solnevia.impl.plugins.adp.persistent.PersistentZone", "locations", (byte) 3, (byte) 3, false, false, (byte) 2);
	}


	public PersistentLocation(String name, String host, String path)
	{	
		this.name = name;
		this.path = path;
		this.host = host;
	}
	

	public String getName()
	{
		fetch();
		return name;
	}

	public String getHost()
	{
		fetch();
		return host;
	}
	
	public String getPath()
	{
		fetch();
		return path;
	}
	
	public boolean isHostOnly()
	{
		fetch();
		// True only for a host without a path, e.g. host "h1" with a null path; a null host is
		// never host-only.
		return host != null && path == null;
	}
	
	public PersistentZone getZone()
	{
		fetch();
		return (PersistentZone) zone.get();
	}
	
	public ToManyRelationship getStorage()
	{
		fetch();
		return storage;
	}
	
	public void update(String host, String path)throws ConfigurationException
	{
		fetch();
		// Null-safe comparison in which two nulls count as equal, so a location with no path stays
		// valid if the new configuration also omits it; a change in either field throws, and
		// nothing is ever written.
		if(!(this.host == null ? host == null : this.host.equals(host)) || !(this.path == null ? path == null : this.path.equals(path)))
			throw ConfigurationException.PROPERTY_CONFLICT("Location details for location " + name + " [" + this.host + ":" + this.path + "] have been changed to [" + host + ":" + path + "]. Changing an existing locations details is not supported, " +
					"although a new location may be added and used. Please update configuration to include a new location with the required properties.");
	}
	
	public void moveZones(PersistentZone newZone)
	{
		markModified();
		// The to-one link is cleared first when present so that form can attach the new zone.
		if(zone.exists())
			zone.clear();		
		zone.form(newZone);
	}

}
