/*
 * Root object of the placement scheme. It holds five name-keyed maps of groups, locations, zones,
 * storage specifications and group lists, plus the small page-map container flag and the container
 * fill percentage. Each add method inserts into its map and then calls bumpRevision. Three derived
 * location lists are cached in transient fields: all locations, those on this host, and those
 * sharing a zone with a local one. checkForRevisionChanges rebuilds them whenever the stored
 * revision number differs from the one last seen.
 */
package com.solnevia.impl.plugins.adp.persistent;

import com.solnevia.impl.plugins.adp.Utilities;
import com.objy.db.app.Iterator;
import com.objy.db.app.ooObj;
import com.objy.db.app.storage.ooContObj;
import com.objy.db.util.ooMap;

import java.util.ArrayList;
import java.util.List;

/**
 * The root object for all the construction information for the placement scheme.
 */
public class PersistentPlacement extends ooObj
{
	/**
	 * Counts changes to the maps; bumpRevision keeps it between 0 and Integer.MAX_VALUE.
	 */
	private int revisionNumber;
    private boolean useSmallPageMapContainers;
    private short containerFillPercentage;
    private ooMap groups;
    private ooMap locations;
    private ooMap zones;
    private ooMap storageSpecs;
    private ooMap groupLists;
    
	/**
	 * Create a new instance of {@link PersistentPlacement}.
	 */
	public PersistentPlacement()
	{
	}
	
	/**
	 * Must run before any add method or map getter is used, because the maps start out null; each
	 * map is clustered alongside this object so it is stored with it.
	 */
	public void initialize(final boolean useSmallPageMapContainers, final short containerFillPercent)
	{
        groups = new ooMap();
        locations = new ooMap();
        zones = new ooMap();
        storageSpecs = new ooMap();
        groupLists = new ooMap();

        cluster(groups);
        cluster(locations);
        cluster(zones);
        cluster(storageSpecs);
        cluster(groupLists);

        this.useSmallPageMapContainers = useSmallPageMapContainers;
        this.containerFillPercentage = containerFillPercent;
	}
	
	/**
	 * Revision the cached lists were last built for; -1 never equals a stored revision, so the
	 * first check always rebuilds.
	 */
	private transient int _knownRevision = -1;
    /**
     * Looked up once; a null result is tried again on the next call.
     */
    private transient String _localHostname = null;
    /**
     * Transient caches, never stored, so each in-memory instance builds its own lists.
     */
    private transient List<PersistentLocation> _localLocations = new ArrayList<PersistentLocation>();
    private transient List<PersistentLocation> _zoneLocations = new ArrayList<PersistentLocation>();
    private transient List<PersistentLocation> _allLocations = new ArrayList<PersistentLocation>();
    
	private String getLocalHostname()
	{
	    if (_localHostname == null)
	    {
	        _localHostname = Utilities.getLocalHostname();
	    }
	    
	    return _localHostname;
	}
	
	/**
	 * Returns the locations that are local to the current configuration.
	 * 
	 * @return list of locations.
	 */
    public List<PersistentLocation> getLocalLocations()
    {
        checkForRevisionChanges();
        // A null cache is replaced so callers always get a list; the returned list is the cache
        // itself, and a later rebuild swaps in a new list instead of changing this one.
        if (_localLocations == null)
        {
            _localLocations = new ArrayList<PersistentLocation>();
        }
        
        return _localLocations;
    }
	
    /**
     * Returns the locations that are within the zones that have members local to the current configuration.
     * 
     * @return list of locations.
     */
    public List<PersistentLocation> getZoneLocations()
    {
        checkForRevisionChanges();
        if (_zoneLocations == null)
        {
            _zoneLocations = new ArrayList<PersistentLocation>();
        }
        
        return _zoneLocations;
    }
    
    /**
     * Returns all of the locations.
     * 
     * @return list of locations.
     */
    public List<PersistentLocation> getAllLocations()
    {
        checkForRevisionChanges();
        if (_allLocations == null)
        {
            _allLocations = new ArrayList<PersistentLocation>();
        }
        
        return _allLocations;
    }
    
    private void checkForRevisionChanges()
    {
        fetch();
        // Check for locations local to a host
        if (getLocalHostname() != null)
        {
            // When no local host name is available nothing is rebuilt, and the lists keep what
            // they held before.
            if (revisionNumber != _knownRevision)
            {
                // The revision is recorded first, and the three lists are replaced rather than
                // cleared, so lists handed out earlier stay as they were.
                _knownRevision = revisionNumber;
                
                _localLocations = new ArrayList<PersistentLocation>();
                _zoneLocations = new ArrayList<PersistentLocation>();
                _allLocations = new ArrayList<PersistentLocation>();
                
                for (Iterator locationIterator = locations.elements(); locationIterator.hasNext(); )
                {
                    PersistentLocation location = (PersistentLocation) locationIterator.next();
                    
                    String local = location.getHost();
                    
                    _allLocations.add(location);
                    
                    // A location with no host counts as local.
                    if ((local == null) || Utilities.isOnLocalHost(location.getHost()))
                    {
                        _localLocations.add(location);
                    }
                }
                
                // Example: local location A in zone Z with B and C puts A, B and C in the zone
                // list even if B and C are remote; a local location with no zone is left out, and
                // contains stops duplicates when local locations share a zone.
                for (PersistentLocation location : _localLocations)
                {
                    // Include all of the locations that are in a zone with at least
                    // one local location
                    PersistentZone zone = location.getZone();
                    if (zone != null)
                    {
                        for (Iterator i = (Iterator) zone.getLocations().iterator(); i.hasNext();)
                        {
                            PersistentLocation zoneLocation = (PersistentLocation) i.next();
                            if (!_zoneLocations.contains(zoneLocation))
                            {
                                _zoneLocations.add(zoneLocation);
                            }
                        }
                    }
                }
            }
        }
    }
    
    public void addLocation(final PersistentLocation location)
    {
        markModified();
        // Keyed by name; bumping the revision makes the next list getter rebuild its caches.
        locations.add(location, location.getName());
        bumpRevision();
    }
    
    public void addStorageSpecification(final PersistentStorageSpecification storageSpec)
    {
        markModified();
        storageSpecs.add(storageSpec, storageSpec.getName());
        bumpRevision();
    }
    
    public void addZone(final PersistentZone zone)
    {
        markModified();
        zones.add(zone, zone.getName());
        bumpRevision();
    }
    
    public void addGroupList(final PersistentGroupList groupList)
    {
        markModified();
        groupLists.add(groupList, groupList.getName());
        bumpRevision();
    }
    
    public void addGroup(final PersistentGroup newGroup, final PersistentGroupList grpList, final PersistentPipelineSpecification pipeSpec)
    {
        markModified();
        // Create a container to hold the group
        ooContObj groupCont = new ooContObj();
        // Each group gets its own container in this object's database, named from the group.
        String contName = "IG-ADP-GROUP-" + newGroup.getName();
        getContainer().getDB().addContainer(groupCont, 0, contName, 10, 100);
        // The group is made persistent in its container before initialize links it to the group
        // list and pipeline specification, and it is added to the map last.
        groupCont.cluster(newGroup);
        
        newGroup.initialize(grpList, pipeSpec);
        groups.add(newGroup, newGroup.getName());
        bumpRevision();        
    }

    public int getRevisionNumber()
    {
        fetch();
        return revisionNumber;
    }
    
    public void bumpRevision()
    {
        markModified();
        // Handle wrap around & keep positive
        if (revisionNumber++ == Integer.MAX_VALUE)
        {
            // The post-increment tests the old value: at 2147483647 the increment overflows to
            // Integer.MIN_VALUE and is reset here to 0; any other value just grows by 1.
            revisionNumber = 0;
        }
    }
    
    public boolean isUseSmallPageMapContainers()
    {
        fetch();
        return useSmallPageMapContainers;
    }
    
    public short getContainerFillPercentage()
    {
        fetch();
        return containerFillPercentage;
    }

	/**
	 * Map getters return the stored maps themselves, and changes made through them do not bump the
	 * revision.
	 */
	public ooMap getGroups()
	{
		fetch();
		return groups;
	}
    
    public ooMap getLocations()
    {
        fetch();
        return locations;
    }
    
    public ooMap getZones()
    {
        fetch();
        return zones;
    }

    public ooMap getStorageSpecs()
    {
        fetch();
        return storageSpecs;
    }
    
    public ooMap getGroupLists()
    {
        fetch();
        return groupLists;
    }

}
