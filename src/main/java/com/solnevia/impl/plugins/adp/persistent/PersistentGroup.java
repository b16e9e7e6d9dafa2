/*
 * Persistent group of storage entries that picks a container to write into, favouring storage
 * close to the caller. Storage entries hang off the one-to-many storage relationship, and the
 * group links through many-to-one relationships to a group list and, optionally, to a pipeline
 * specification. Both getAvailableContainer overloads walk a shuffled copy of the storage list in
 * tiers chosen by the StoragePreference: local or same host, then same zone, then anything left.
 * update relinks the group list and either enables or revises pipelining, pushing the change to
 * every storage entry. Readers call fetch() and writers call markModified() before touching
 * fields.
 */
package com.solnevia.impl.plugins.adp.persistent;

import com.solnevia.ConfigurationException;
import com.solnevia.impl.plugins.adp.ContainerHandle;
import com.solnevia.impl.plugins.adp.PlacementException;
import com.solnevia.impl.plugins.adp.config.StoragePreference;
import com.solnevia.impl.plugins.adp.pipelining.DatabasePipelineRecord;
import com.solnevia.impl.plugins.adp.tasking.LockAquirer;
import com.solnevia.impl.plugins.adp.tasking.LockedContainerResult;
import com.objy.db.app.Iterator;
import com.objy.db.app.ManyToOne;
import com.objy.db.app.OneToMany;
import com.objy.db.app.ToManyRelationship;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooObj;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class PersistentGroup extends ooObj
{
	private String name;
	/**
	 * Kept as the enum constant's name so it persists as a plain string; getPreference turns it
	 * back into the enum with valueOf.
	 */
	private String preference;
	/**
	 * Index handed to the next storage entry; only ever incremented, in addStorage.
	 */
	private int storageUnitCount;
	private ToOneRelationship groupList;
	private ToOneRelationship pipelining;
	private ToManyRelationship storage;
	private PersistentPlacement owner;
	
	
	/**
	 * Names "groups" on PersistentGroupList as the inverse field, so forming groupList here also
	 * updates that list's groups.
	 */
	public static ManyToOne groupList_Relationship()
	{
		return new ManyToOne("groupList", "com.solnevia.impl.plugins.adp.persistent.PersistentGroupList", "groups", (byte) 3, (byte) 3, false, false, (byte) 3);
	}
	
	public static ManyToOne pipelining_Relationship()
	{
		return new ManyToOne("pipelining", "com.solnevia.impl.plugins.adp.persistent.PersistentPipelineSpecification", "groups", (byte) 3, (byte) 3, false, false, (byte) 3);
	}
	
	public static OneToMany storage_Relationship()
	{
		return new OneToMany("storage", "com.solnevia.impl.plugins.adp.persistent.PersistentStorage", "owner", (byte) 3, (byte) 3, false, false, (byte) 3);
	}
		
	public PersistentGroup(String groupName, PersistentPlacement owner)
	{
		name = groupName;		
		this.owner = owner;
		// New groups start at ANY, which skips the local and zone tiers in getAvailableContainer
		// until the preference is changed.
		setPreference(StoragePreference.ANY);					
    }

	public void initialize(PersistentGroupList defaultGroup, PersistentPipelineSpecification pipeliningSpecification)
	{
		// Either argument may be null, which leaves that relationship unformed; with no pipelining
		// spec, isPipeliningEnabled reports false.
		if(defaultGroup != null)
			groupList.form(defaultGroup);
		if(pipeliningSpecification != null)
			pipelining.form(pipeliningSpecification);
	}
	
	
	public void clearAllStorage()
	{
		markModified();
		
		Iterator containers = (Iterator) storage.iterator();
		try
		{
			while(containers.hasNext())
			{
				PersistentStorage container = (PersistentStorage) containers.next();
				container.clear();
			}
		}
		finally
		{
			// Closed in finally so the relationship iterator is released even if clearing one
			// entry throws.
			containers.close();
		}
	}

	public void addStorage(PersistentLocation location, PersistentStorageSpecification specification)
	{
		markModified();
		
		PersistentStorage container = new PersistentStorage(location, specification);
		storage.add(container);
		// The entry takes the counter's value before the increment, so the third entry added gets
		// index 2, plus the group's name.
		container.initializeStorage(storageUnitCount++, getName());
	}
	
	
	public List<String> getExistingStoragePairs()
	{
		fetch();
		
		List<String> storages = new ArrayList<String>();		
		Iterator containers = (Iterator) storage.iterator();
		while(containers.hasNext())
		{
			PersistentStorage container = (PersistentStorage) containers.next();
			// One "location:specification" string per storage entry, in the order the relationship
			// iterates.
			storages.add(container.getLocation().getName() + ":" + container.getSpecification().getName());
		}
		containers.close();
		return storages;
	}

	
	public List<ContainerHandle> getAllStorageContainers()
	{
		fetch();
		
		List<ContainerHandle> storages = new ArrayList<ContainerHandle>();		
		Iterator containers = (Iterator) storage.iterator();
		while(containers.hasNext())
		{
			PersistentStorage container = (PersistentStorage) containers.next();
			for(PersistentContainer c: container)
			{
				// Flattens every container of every storage entry into a handle that carries only
				// the container ID.
				storages.add(new ContainerHandle(c.getContainerId(), null));
			}
		}
		containers.close();
		return storages;
	}
	
	
	public LockedContainerResult getAvailableContainer(LockAquirer aquirer)
	{
		fetch();
		LockedContainerResult result = null;
		
		StoragePreference pref  = getPreference();
		// Locality is judged against the owning placement's local and zone locations, not against
		// any single storage entry.
		List<PersistentLocation> localLocations = owner.getLocalLocations();
		List<PersistentLocation> zoneLocations  = owner.getZoneLocations();		
		// A shuffled copy spreads placement across storage entries, and entries can be removed
		// from it without touching the persistent relationship.
		List<PersistentStorage> containers = getShuffledStorageList();
		// HOST and STORAGE behave the same in this overload, because there is no reference storage
		// entry to compare with; they first try storage at local locations.
		if(pref == StoragePreference.HOST || pref == StoragePreference.STORAGE)
		{
			java.util.Iterator<PersistentStorage> containerItr = containers.iterator();
			while(containerItr.hasNext())
			{
				PersistentStorage container = containerItr.next();				
				if(localLocations.contains(container.getLocation()))
				{
					result = container.provideContainer(aquirer);
					if(result != null)
						return result;
					// An entry that yielded nothing is dropped so that the zone tier and the final
					// pass do not ask it again.
					containerItr.remove();
				}
			}
		}
		
		//Now check the storage in the local zone
		if(pref == StoragePreference.ZONE || pref == StoragePreference.HOST || pref == StoragePreference.STORAGE)
		{
			java.util.Iterator<PersistentStorage> containerItr = containers.iterator();
			while(containerItr.hasNext())
			{
				PersistentStorage container = containerItr.next();
				if(zoneLocations.contains(container.getLocation()))
				{
					result = container.provideContainer(aquirer);
					if(result != null)
						return result;
					containerItr.remove();
				}
			}
		}
		
		// Last pass over every remaining entry whatever the preference, so ANY comes straight
		// here; null is returned if nothing can be locked.
		for(PersistentStorage container : containers)
		{
			result = container.provideContainer(aquirer);
			if(result != null)
				return result;			
		}
		
		return result;
	}
	
	
	public LockedContainerResult getAvailableContainer(PersistentStorage location, LockAquirer aquirer)
	{
		// Same tiering as the other overload, but measured from the given storage entry: STORAGE
		// tries it first, then HOST and STORAGE try entries on the same host, ZONE and above try
		// the same zone, and finally anything left.
		LockedContainerResult result = null;
		StoragePreference pref  = getPreference();
		//Check passed in location first if the output preference is on STORAGE or better
		if(pref == StoragePreference.STORAGE)
		{
			result = location.provideContainer(aquirer);
			//If found exit with this value
			if(result != null)
				return result;			
		}
		
		List<PersistentStorage> containers = getShuffledStorageList();
		
		if(pref == StoragePreference.STORAGE)
		{	//If trying to place on STORAGE and nothing is returned remove from the available list
			// The given entry was already asked and gave nothing, so it is removed before the host
			// and zone tiers.
			containers.remove(location);
		}
		
		//Now check for HOST preference
		if(pref == StoragePreference.HOST || pref == StoragePreference.STORAGE)
		{
			java.util.Iterator<PersistentStorage> containerItr = containers.iterator();			
			while(containerItr.hasNext())
			{
				PersistentStorage container = containerItr.next();
				if(container.isOnSameHostAs(location))
				{
					result = container.provideContainer(aquirer);
					if(result != null)
						return result;
					// Removing an entry after a failed try keeps later tiers from asking it again;
					// an entry on the same host will usually also match the zone test.
					containerItr.remove();
				}
			}
		}
		
		//Now check for ZONE preference
		if(pref == StoragePreference.ZONE || pref == StoragePreference.HOST || pref == StoragePreference.STORAGE)
		{
			java.util.Iterator<PersistentStorage> containerItr = containers.iterator();
			while(containerItr.hasNext())
			{
				PersistentStorage container = containerItr.next();
				if(container.isInSameZoneAs(location))
				{
					result = container.provideContainer(aquirer);
					if(result != null)
						return result;
					containerItr.remove();
				}
			}
		}			
		
		//Otherwise try any remaining storage, else return null
		for(PersistentStorage container: containers)
		{
			result = container.provideContainer(aquirer);
			if(result != null)
				return result;			
		}
		
		return result;		
	}
	
	private List<PersistentStorage> getShuffledStorageList()
	{
		// Copying into a plain list lets callers shuffle it and remove from it freely; the
		// database iterator is closed once the copy is made.
		List<PersistentStorage> containers = new ArrayList<PersistentStorage>((int)storage.size());
		Iterator containerItr = (Iterator) storage.iterator();
		while(containerItr.hasNext())
		{
			containers.add((PersistentStorage) containerItr.next());
		}
		containerItr.close();
		Collections.shuffle(containers);
		return containers;
	}
	
	
	public String getName()
	{
		fetch();
		return name;
	}
	
	public StoragePreference getPreference()
	{
		fetch();
		// valueOf throws IllegalArgumentException if the stored string is not a constant name.
		return StoragePreference.valueOf(preference);
	}
	
	public void setPreference(StoragePreference pref)
	{
		markModified();
		preference = pref.name();
	}
	
	//Pipelining specific methods
	//---------------------------
	
	public boolean isPipeliningEnabled()
	{
		fetch();
		// Pipelining counts as enabled solely when the pipelining relationship is formed.
		return pipelining.get() != null;
	}
	
	public void collectDatabasePipelineRecords(Collection<DatabasePipelineRecord> collector)
	{
		// Adds one record per storage entry, and only when pipelining is enabled; otherwise the
		// collector is left untouched.
		if(isPipeliningEnabled())
		{
			Iterator containers = (Iterator) storage.iterator();
			while(containers.hasNext())
			{
				PersistentStorage container = (PersistentStorage) containers.next();
				collector.add(container.getDatabasePipelineRecord());
			}
			containers.close();
		}
	}
	
	public PersistentPipelineSpecification getPipelineSpecification()
	{
		fetch();
		return (PersistentPipelineSpecification)pipelining.get();
	}
	
	
	public void update(PersistentGroupList gList, PersistentPipelineSpecification pipeline) throws ConfigurationException
	{
		markModified();
		// The group-list link is always cleared and reformed only for a non-null gList, so passing
		// null detaches the group from any list.
		groupList.clear();
		if(gList != null)
			groupList.form(gList);
		
		//null value means no change
		if(pipeline == null)
			return;
		
		//validate pipeline changes are compatible with current setup
		//-----------------------------------------------------------
		
		//If new was defined and none existed set all containers to use pipelining
		if(!isPipeliningEnabled())
		{
			// First-time enabling: the spec is linked and every existing storage entry is set up
			// for pipelining, with no compatibility check needed.
			pipelining.form(pipeline);
			Iterator containers = (Iterator) storage.iterator();
			while(containers.hasNext())
			{
				PersistentStorage container = (PersistentStorage) containers.next();
				container.initializePipelining(pipeline);
			}
			containers.close();
			
			return;
		}
		
		//pipelining exists and is updated so compare values requiring collection reinitialization
		if( getPipelineSpecification().requiresUpdate(pipeline) )
		{
			Iterator containers = (Iterator) storage.iterator();
			while(containers.hasNext())
			{
				PersistentStorage container = (PersistentStorage) containers.next();
				try 
				{
					container.updatePipelining(pipeline);
				} 
				catch (PlacementException e) 
				{
					// Closed by hand before the throw because this loop has no finally block; a
					// PlacementException becomes a runtime configuration conflict.
					containers.close();
					throw ConfigurationException.RUNTIME_CONFLICT(e);
				}
			}
			containers.close();			
			//replace the pipelining specification in the group
			pipelining.clear();
			pipelining.form(pipeline);
		}		
	}	
}
