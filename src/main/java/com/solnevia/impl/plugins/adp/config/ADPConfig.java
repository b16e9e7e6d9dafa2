package com.solnevia.impl.plugins.adp.config;

import com.solnevia.ConfigurationException;
import com.solnevia.impl.GraphProperties;
import com.solnevia.impl.plugins.adp.Definitions;
import com.solnevia.impl.plugins.adp.Utilities;
import com.solnevia.impl.plugins.adp.persistent.PersistentGroup;
import com.solnevia.impl.plugins.adp.persistent.PersistentGroupList;
import com.solnevia.impl.plugins.adp.persistent.PersistentLocation;
import com.solnevia.impl.plugins.adp.persistent.PersistentPipelineSpecification;
import com.solnevia.impl.plugins.adp.persistent.PersistentPlacement;
import com.solnevia.impl.plugins.adp.persistent.PersistentStorageSpecification;
import com.solnevia.impl.plugins.adp.persistent.PersistentZone;
import com.objy.db.util.ooMap;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the Placement.Distributed properties and turns them into the persistent placement
 * description. Each validateAndLoad step only checks the configuration when given a null
 * placement, and also writes into the placement when given one.
 */
public class ADPConfig
{
    private static final Logger logger = LoggerFactory.getLogger(ADPConfig.class);

    private GraphProperties _rootProperties = null;
    private GraphProperties _locations = null;
    private GraphProperties _groupLists = null;
    private GraphProperties _groupStorage = null;
    private GraphProperties _groupPreference = null;
    private GraphProperties _zones = null;
    private GraphProperties _storageSpecProps = null;
    private List<String> _storageSpecKeys = null;
    private GraphProperties _pipelineSpecificationProps = null;
    private List<String> _pipelinedGroupKeys = null;
    private boolean isValidated = false;

    public ADPConfig(GraphProperties properties)
    {
        // Retrieve our properties
        _rootProperties = properties.getScopedProperties("Placement.Distributed");

        // Grab sub-property spaces
        _groupPreference = _rootProperties.getScopedProperties("GroupPreference");
        _groupStorage = _rootProperties.getScopedProperties("GroupStorage");
        _locations = _rootProperties.getScopedProperties("Location");
        _zones = _rootProperties.getScopedProperties("Zone");
        _storageSpecProps = _rootProperties.getScopedProperties("StorageSpec");
        _storageSpecKeys = _storageSpecProps.getUniqueKeyPrefixes();
        _groupLists = _rootProperties.getScopedProperties("GroupList");
        // GraphData is always defined as a group list, even if the configuration omits it. It only
        // gets storage and members if GroupStorage also names it.
        if (!_groupLists.containsKey("GraphData")) {
            // Add default GraphData group
            _groupLists.put("GraphData", Definitions.GROUPLIST_GRAPHDATA_DEFAULT);
        }
        _pipelineSpecificationProps = _rootProperties.getScopedProperties("Pipelining");
        // With no Groups setting, only the Connector group is pipelined. A value such as "A, B"
        // gives [A, B] after cleaning.
        _pipelinedGroupKeys = Utilities.getCleanedTokensAsList(_pipelineSpecificationProps.getProperty("Groups",
                                                                                           "Connector").
            split(","));
    }

    /**
     * Runs every check against a null placement, so nothing is written. The first invalid entry
     * throws and leaves isValidated false.
     */
    public void validate()
        throws ConfigurationException
    {
        validateAndLoadStorageSpecifications(null);
        validateAndLoadLocations(null);
        validateAndLoadZones(null);
        validateAndLoadGroupNames(null);
        validateGroupStorage();
        validateAndLoadStoragePreferences(null);
        validatePipelineSpecs();
        // Set only when every check passed, so persist and update skip re-validation afterwards.
        isValidated = true;
    }

    /**
     * Writes the configuration into the placement, and the order matters. Zones look up persisted
     * locations. Group storage and preferences look up persisted groups, lists, locations and
     * storage specs, so those must be loaded first.
     */
    public void persist(PersistentPlacement placement)
        throws ConfigurationException
    {
        if (!isValidated) {
            // we'll double-check our stuff first
            validate();
        }

        // If things are correct, we go to the next step and persist into the database
        validateAndLoadStorageSpecifications(placement);
        validateAndLoadLocations(placement);
        validateAndLoadZones(placement);
        validateAndLoadGroupNames(placement);
        // Group storage has no null-placement form; its checks already ran in validate().
        loadGroupStorage(placement);
        validateAndLoadStoragePreferences(placement);
    }

    /**
     * Same loading sequence as persist, followed by a revision bump.
     */
    public void update(PersistentPlacement placement)
        throws ConfigurationException
    {
        if (!isValidated) {
            // we'll double-check our stuff first
            validate();
        }

        // Load/update everything, then bump the placement revision
        validateAndLoadStorageSpecifications(placement);
        validateAndLoadLocations(placement);
        validateAndLoadZones(placement);
        validateAndLoadGroupNames(placement);
        loadGroupStorage(placement);
        validateAndLoadStoragePreferences(placement);
        // Reached only when every load step succeeded, so a throw above leaves the revision
        // unchanged.
        placement.bumpRevision();
    }

    /**
     * Each Location entry is parsed. An existing persistent location is updated in place rather
     * than recreated.
     */
    private void validateAndLoadLocations(PersistentPlacement placement)
        throws ConfigurationException
    {
        for (Object key : _locations.keySet()) {
            String value = (String)_locations.get(key);
            String keyName = (String)key;

            // Validation just uses the specification representation itself
            LocationSpec spec = LocationSpec.fromConfig(value, keyName);

            if (placement != null) {
                // Construct persistent description for locations
                ooMap locations = placement.getLocations();
                if ((locations.isMember(keyName))) {
                    // Replace existing location
                    PersistentLocation location = (PersistentLocation)locations.lookup(keyName, 11);
                    location.update(spec.host, spec.path);
                }
                else {
                    // Add new location
                    PersistentLocation location = new PersistentLocation(keyName, spec.host, spec.path);
                    placement.addLocation(location);
                }
            }
        }
    }

    /**
     * Names come from the key prefixes under StorageSpec. A component left unset reaches
     * StorageSpec as an empty string and keeps its default.
     */
    private void validateAndLoadStorageSpecifications(PersistentPlacement placement)
        throws ConfigurationException
    {
        for (String name : _storageSpecKeys) {
            GraphProperties specComponents = _storageSpecProps.getScopedProperties(name);

            // Validation just uses the specification representation itself
            StorageSpec spec = StorageSpec.fromConfig(name,
                                                      specComponents.getProperty("ContainerRange", ""),
                                                      specComponents.getProperty("ContainerSize", ""),
                                                      specComponents.getProperty("ContainerGrowth", ""));

            if (placement != null) {
                // Now we have an actual storage specification, we can create/update persistent description
                ooMap storageSpecs = placement.getStorageSpecs();
                if (storageSpecs.isMember(name)) {
                    // Update existing specification
                    PersistentStorageSpecification pss = (PersistentStorageSpecification)storageSpecs.lookup(name, 11);
                    pss.update(spec.initialContainers,
                               spec.maximumContainers,
                               spec.initialContainerSizeKB,
                               spec.maxContainerSizeKB,
                               spec.containerGrowthPercentage);
                }
                else {
                    // Add new specification
                    PersistentStorageSpecification spec2 = new PersistentStorageSpecification(name,
                                                                                              spec.initialContainers,
                                                                                              spec.maximumContainers,
                                                                                              spec.initialContainerSizeKB,
                                                                                              spec.maxContainerSizeKB,
                                                                                              spec.containerGrowthPercentage);
                    placement.addStorageSpecification(spec2);
                }
            }
        }
    }

    /**
     * A zone's value is a comma-separated list of location names, and each must be a configured
     * Location. Membership of an existing zone is cleared and rebuilt on every load.
     */
    private void validateAndLoadZones(PersistentPlacement placement)
    throws ConfigurationException
    {
        for (Object key : _zones.keySet()) {
            String zoneName = (String)key;
            String[] locations = getZoneLocations(zoneName);

            // Construct persistent description for locations
            PersistentZone zone = null;
            if (placement != null) {
                ooMap zones = placement.getZones();
                if (zones.isMember(zoneName)) {
                    // Replace existing zone
                    zone = (PersistentZone)zones.lookup(zoneName, 11);
                    zone.clear(); // Erase current membership
                } else {
                    zone = new PersistentZone(zoneName);
                    placement.addZone(zone);
                }
            }

            for (String locationName : locations) {
                // Make sure location exists
                if (!_locations.containsKey(locationName)) {
                    throw ConfigurationException.MISSING_PROPERTY("Placement.Distributed.Location." + locationName);
                }

                if (zone != null) {
                    // Relies on locations having been loaded into the placement before zones.
                    PersistentLocation location = (PersistentLocation)placement.getLocations().lookup(locationName);
                    location.moveZones(zone); // Move location into the zone
                }
            }
        }
    }

    private void validateAndLoadGroupNames(PersistentPlacement placement)
        throws ConfigurationException
    {
        // We need to iterate the keys of the group storage properties
        // to make sure we pick up all groups.  If we iterated the lists,
        // we wouldn't know if a group wasn't in a list
        for (Object key : _groupStorage.keySet()) {
            String groupName = (String)key;
            PersistentPipelineSpecification ps = null;

            // A pipeline spec is built only for names listed under Pipelining.Groups; otherwise ps
            // stays null.
            if (_pipelinedGroupKeys.contains(groupName)) {
                ps = PersistentPipelineSpecification.fromConfig(groupName,
                                                                _pipelineSpecificationProps.getProperty("PipelinesPerStorageUnit", ""),
                                                                _pipelineSpecificationProps.getProperty("PipelineSizeRange", ""),
                                                                _pipelineSpecificationProps.getProperty("MaxTimeInPipeline", ""));
            }

            // Is this a group list or a group name?
            if (_groupLists.containsKey(groupName)) {
                // This is a group list, we need to iterate the component names
                // and then add each component group to the list
                PersistentGroupList list = null;

                // A list's membership is cleared, then each member re-joins it below through
                // update or addGroup.
                if (placement != null) {
                    ooMap groupLists = placement.getGroupLists();
                    if (groupLists.isMember(groupName)) {
                        list = (PersistentGroupList)groupLists.lookup(groupName, 11);
                        list.clear(); // Clear current storage membership
                    }
                    else {
                        list = new PersistentGroupList(groupName);
                        placement.addGroupList(list);
                    }
                }

                // Each group in the group list must be added as a component
                for (String member : getGroupsFromList(groupName)) {
                    PersistentPipelineSpecification memberPs = ps;
                    if (_pipelinedGroupKeys.contains(member)) {
                        memberPs = PersistentPipelineSpecification.fromConfig(member,
                                                                        _pipelineSpecificationProps.getProperty("PipelinesPerStorageUnit", ""),
                                                                        _pipelineSpecificationProps.getProperty("PipelineSizeRange", ""),
                                                                        _pipelineSpecificationProps.getProperty("MaxTimeInPipeline", ""));
                    }

                    // Need to make sure there is no group declared by this name
                    if (_groupStorage.containsKey(member)) {
                        // A member with its own GroupStorage entry would be both a standalone
                        // group and a list member, so it is rejected.
                        throw ConfigurationException.PROPERTY_CONFLICT("The group name conflicts with a group list : " + member);
                    }

                    // For each group, we need to make sure it exists as an entity
                    if (list != null) {
                        ooMap groups = placement.getGroups();
                        if (groups.isMember(member)) {
                            PersistentGroup pg = (PersistentGroup)groups.lookup(member, 11);
                            // Update if exists
                            pg.update(list, memberPs);
                        }
                        else {
                            placement.addGroup(new PersistentGroup(member, placement), list, memberPs);
                        }
                    }
                }
            }
            else {
                if (placement != null) {
                    ooMap groups = placement.getGroups();
                    if (groups.isMember(groupName)) {
                        PersistentGroup pg = (PersistentGroup)groups.lookup(groupName, 11);
                        // Update the group - we pass in null here because if the group
                        // is a member of a list we've already declared, then it might turn
                        // out that it used to be a member of a different list.
                        // The update call will take care of making sure it is released from
                        // that old list and that it takes the provided list (or none, if null)
                        pg.update(null, ps);
                    }
                    else {
                        // Create the group
                        placement.addGroup(new PersistentGroup(groupName, placement), null, ps);
                    }
                }
            }
        }
    }

    /**
     * Each GroupStorage value is a comma-separated list of Location:StorageSpec pairs, e.g.
     * "loc1:Fast, loc2:Fast". Every pair must name a configured location and a configured storage
     * spec. An empty value is rejected.
     */
    private void validateGroupStorage()
        throws ConfigurationException
    {
        // This needs to be called after validating locations and storage specs
        for (Object key : _groupStorage.keySet()) {
            String groupName = (String)key;
            String[] components = Utilities.getCleanedTokens(_groupStorage.getProperty(groupName).split(","));

            if (components.length > 0) {
                for (String component  : components) {
                    String [] tokens = Utilities.getCleanedTokens(component.split(":"));
                    if (tokens.length != 2 || !_locations.containsKey(tokens[0]) || !_storageSpecKeys.contains(tokens[1])) {
                        throw ConfigurationException.BAD_FORMAT_VALUE("Placement.Distributed.GroupStorage." + groupName, null);
                    }
                }
            }
            else {
                throw ConfigurationException.BAD_FORMAT_VALUE("Placement.Distributed.GroupStorage." + groupName, null);
            }
        }
    }

    /**
     * Adds the storage pairs not already held by the group or list. Needs groups, lists, locations
     * and specs already in the placement, and relies on validateGroupStorage having accepted every
     * value.
     */
    private void loadGroupStorage(PersistentPlacement placement)
        throws ConfigurationException
    {
        for (Object key : _groupStorage.keySet()) {
            String oldValue = null;
            String groupName = (String)key;
            String[] components = Utilities.getCleanedTokens(_groupStorage.getProperty(groupName).split(","));

            PersistentGroupList list = null;
            PersistentGroup group = null;
            List<String> existingStorage;

            if (_groupLists.containsKey(key)) {
                list = (PersistentGroupList)placement.getGroupLists().lookup(groupName);
                existingStorage = list.getExistingStoragePairs();
            }
            else {
                group = (PersistentGroup)placement.getGroups().lookup(groupName);
                existingStorage = group.getExistingStoragePairs();
            }

            if (components.length > 0) {
                // Pairs are compared as text against getExistingStoragePairs, so a pair already
                // held is not added again.
                for (String component : components) {
                    // Here we are dealing with the pair format -- (Location:StorageSpecification)
                    // Lets see if it is already correctly configured
                    if (existingStorage.contains(component)) {
                        // The storage is properly designated, remove this entry from
                        // the list so that when we are done, anything left should be
                        // removed from the group/list
                        existingStorage.remove(component);
                    }
                    else {
                        // Need to add the new component to the list
                        String[] naPieces = Utilities.getCleanedTokens(component.split(":"));

                        // This property's value is pairs of locations/storage specs which name each group
                        PersistentLocation location = (PersistentLocation)placement.getLocations().lookup(naPieces[0]);
                        PersistentStorageSpecification spec = (PersistentStorageSpecification)placement.
                            getStorageSpecs().lookup(naPieces[1]);

                        if (list != null) {
                            list.addStorage(location, spec);
                        }
                        else {
                            group.addStorage(location, spec);
                        }
                    }
                }
            }
            else {
                throw ConfigurationException.BAD_FORMAT_VALUE("Placement.Distributed.GroupStorage." + groupName, null);
            }
        }
    }

    /**
     * Parses the pipeline settings under an empty group name only to surface format errors, even
     * when no configured group is pipelined.
     */
    private void validatePipelineSpecs()
        throws ConfigurationException
    {
        PersistentPipelineSpecification.fromConfig("", _pipelineSpecificationProps.getProperty("PipelinesPerStorageUnit", ""),
                                                               _pipelineSpecificationProps.getProperty("PipelineSizeRange", ""),
                                                               _pipelineSpecificationProps.getProperty("MaxTimeInPipeline", ""));
    }

    /**
     * Each GroupPreference value must be a StoragePreference name. valueOf is case-sensitive, so "
     * ZONE " passes after trimming while "zone" fails. A key naming neither a group list nor a
     * GroupStorage group is checked but never applied.
     */
    private void validateAndLoadStoragePreferences(PersistentPlacement placement)
        throws ConfigurationException
    {
        StoragePreference pref;

        for (Object key : _groupPreference.keySet()) {
            String keyName = (String)key;
            String value = (String)_groupPreference.get(key);

            // Verify value is in expected range
            pref = Definitions.DEFAULT_GROUP_PREFERENCE;
            try {
                pref = StoragePreference.valueOf(value.trim());
            } catch (Exception e) {
                throw ConfigurationException.BAD_FORMAT_VALUE("Placement.Distributed.GroupPreference." + keyName, e);
            }

            // Assign preference to group or group list
            if (placement != null) {
                // A name that is a group list is treated as one, even though it also has a
                // GroupStorage entry.
                if (_groupLists.containsKey(key)) { // A group list
                    PersistentGroupList list = (PersistentGroupList)placement.getGroupLists().lookup(keyName);
                    list.setStoragePreference(pref);
                }
                else if (_groupStorage.containsKey(key)) { // A group
                    PersistentGroup group = (PersistentGroup)placement.getGroups().lookup(keyName);
                    group.setPreference(pref);
                }
            }
        }
    }

    /**
     * Location names of a zone, split on commas and cleaned.
     */
    public String[] getZoneLocations(String zoneName)
    {
        return Utilities.getCleanedTokens(_zones.getProperty(zoneName).split(","));
    }

    public String[] getGroupsFromList(String groupName)
    {
        return Utilities.getCleanedTokens(_groupLists.getProperty(groupName).split(","));
    }

    // Mode=READ|MODIFY
    public boolean isManagementModeModify()
    {
        // Any value other than MODIFY, in any case, means read mode.
        return _rootProperties.getProperty("Mode", "READ").equalsIgnoreCase("MODIFY");
    }

    // SmallPageMap=True|False
    // The default is true
    public boolean getUseSmallPageMapContainers()
    {
        // Only the text true, in any case, enables it; values such as yes or 1 disable it.
        return _rootProperties.getProperty("SmallPageMap", "true").equalsIgnoreCase("true");
    }

	public short getContainerFillPercentage() throws ConfigurationException 
	{
        // No range check is done here. The int is narrowed to short, so values outside the short
        // range wrap.
        return (short) _rootProperties.getIntegerProperty("ContainerFillPercentage",
                                                      "80");
	}
}
