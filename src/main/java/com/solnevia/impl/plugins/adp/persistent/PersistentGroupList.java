/*
 * Named persistent list of groups that passes bulk operations (adding storage, setting the storage
 * preference, clearing storage) on to each group it holds through the one-to-many groups
 * relationship. Each loop scans the relationship and closes the iterator in a finally block, so it
 * is released even when a group throws.
 */
package com.solnevia.impl.plugins.adp.persistent;

import com.solnevia.impl.plugins.adp.config.StoragePreference;
import com.objy.db.app.Iterator;
import com.objy.db.app.OneToMany;
import com.objy.db.app.ToManyRelationship;
import com.objy.db.app.ooObj;

import java.util.ArrayList;
import java.util.List;

public class PersistentGroupList extends ooObj
{
	private String name;
	private ToManyRelationship groups;
	
	public static OneToMany groups_Relationship()
	{
		return new OneToMany("groups", "com.solnevia.impl.plugins.adp.persistent.PersistentGroup", "groupList", (byte) 3, (byte) 3, false, false, (byte) 3);
	}
		
	public PersistentGroupList(String name)
	{
		this.name = name;	 
	}

	public void addGroup(PersistentGroup grp)
	{
		markModified();
		// The group's groupList field is the inverse side, so adding here also links the group
		// back to this list.
		groups.add(grp);
	}
	
	public void addStorage(PersistentLocation location, PersistentStorageSpecification specification)
	{
		fetch();
		
		// Every group receives the same location and specification, so each group gains its own
		// new storage entry.
		Iterator grps = groups.scan();
		try
		{
			while(grps.hasNext())
			{
				PersistentGroup grp = (PersistentGroup) grps.next();
				grp.addStorage(location, specification);
			}
		}
		finally
		{
			grps.close();
		}
		
	}
	
	public void setStoragePreference(StoragePreference preference)
	{
		fetch();
		Iterator grps = groups.scan();
		try
		{
			while(grps.hasNext())
			{
				PersistentGroup grp = (PersistentGroup) grps.next();
				grp.setPreference(preference);
			}
		}
		finally
		{
			grps.close();
		}
	}
	
	public String getName()
	{
		fetch();
		return name;
	}
	
	public void clearAllStorage()
	{
		Iterator grps = groups.scan();
		try
		{
			while(grps.hasNext())
			{
				PersistentGroup grp = (PersistentGroup) grps.next();
				grp.clearAllStorage();
			}
		}
		finally
		{
			grps.close();
		}
	}
	

	public void clear()
	{
		markModified();
		// Only unlinks the groups from this list; their storage is left as it is.
		groups.clear();
	}
	

	//The assumption here is that the list contains a single element
	public List<String> getExistingStoragePairs()
	{
		// Only the first group scanned is read, and an empty list yields a new empty list.
		fetch();
		Iterator grps = groups.scan();
		try
		{
			if(grps.hasNext())
			{
				PersistentGroup grp = (PersistentGroup) grps.next();
				return grp.getExistingStoragePairs();
			}
		}
		finally
		{
			grps.close();
		}
		return new ArrayList<String>();
	}
}
