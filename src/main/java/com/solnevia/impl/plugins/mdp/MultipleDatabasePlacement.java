/*
 * Spreads graph storage over several databases of the federation by building groups of three
 * containers (vertex, edge and connector) and handing them to session workers. On first
 * configuration it parses the comma-separated ConfigString. For each entry it creates one database
 * holding the requested number of groups, and it records every group in a named map in a master
 * database. On later opens it rebuilds the groups from that map instead. Either way, groups whose
 * host matches the local host name are shuffled and placed ahead of the shuffled remote groups.
 * getReplacementContainerGroup then gives out groups from the front of that list under a lock, and
 * once none are left it shares the in-use groups round-robin.
 */
package com.solnevia.impl.plugins.mdp;

import com.solnevia.ConfigurationException;
import com.solnevia.GraphDatabase;
import com.solnevia.StorageException;
import com.solnevia.impl.GraphProperties;
import com.solnevia.impl.plugins.PlacementBase;
import com.objy.db.app.Iterator;
import com.objy.db.app.Session;
import com.objy.db.app.storage.ooContObj;
import com.objy.db.app.storage.ooDBObj;
import com.objy.db.util.ooMap;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Defines placement for Multiple Database Placement (MDP) configuration and behavior.
 * 
 **/
public class MultipleDatabasePlacement extends PlacementBase<MDPWorker>
{
    private static final String VERSION = "1.0";
    private static final String PROPERTY_CONFIG_SCOPE = "Placement.MultipleDatabasePlacement";
    private static final String PROPERTY_NAME_CONFIG_STRING = "ConfigString";
    private static final String[] PROPERTY_CONFIG_REQUIRED = {
        PROPERTY_NAME_CONFIG_STRING
    };
    private static final String PROPERTY_NAME_INITIAL_CONT_SIZE = "InitialContainerSize";
    private static final String PROPERTY_NAME_CONT_GROWTH = "ContainerGrowthPercentage";
    private static final String PROPERTY_NAME_CONTAINER_FILL_PERCENTAGE = "ContainerFillPercentage";
    private static final String DEFAULT_INITIAL_CONT_SIZE = "5";
    private static final String DEFAULT_CONT_GROWTH = "50";
    private static final String DEFAULT_CONTAINER_FILL_PERCENTAGE = "80";
    private static final String CONTAINER_MAP_NAME = "IG-MDP-Map-Container";
    private static final String DATABASE_NAME = "IG-MDP";
    private static final String VERTEX_CONTAINER_NAME = "Vertex-MDP";
    private static final String EDGE_CONTAINER_NAME = "Edge-MDP";
    private static final String CONNECTOR_CONTAINER_NAME = "Connector-MDP";
    /**
     * Groups ready to hand out. After loading, it holds the shuffled local groups followed by the
     * shuffled remote ones, and getReplacementContainerGroup always takes index 0 under a lock on
     * this list.
     */
    private ArrayList<ContainerGroup> _availableGroupList = new ArrayList<ContainerGroup>();
    /**
     * Staging list for groups on other hosts; its contents are appended to the available list once
     * loading ends.
     */
    private ArrayList<ContainerGroup> _remoteGroupList = new ArrayList<ContainerGroup>();
    /**
     * Groups already handed out, guarded by the same lock as the available list and used for
     * round-robin sharing once no fresh group is left.
     */
    private ArrayList<ContainerGroup> _inUseGroupList = new ArrayList<ContainerGroup>();
    /**
     * Derived in processConfigurationScope; stays 0 until configurePlacement or
     * verifyExistingPlacement runs.
     */
    private int _maxContainerPages = 0;
    /**
     * Round-robin cursor into the in-use list; it is only incremented and is reduced modulo the
     * list size when read.
     */
    private int _inUseIndex = 0;
    private int _initialContSize = 0;
    private int _contGrowth = 0;
    private int _contFillPercentage = 0;
    private String _localHostname = null;    
    
    @Override
    protected String getVersion()
    {
        return VERSION;
    }

    @Override
    protected MDPWorker createWorkerForSession(Session session, GraphDatabase graph) throws StorageException
    {
        // Each worker created here receives this placement object itself, so the workers draw from
        // the same group lists.
        return new MDPWorker(session, this);
    }

    public MultipleDatabasePlacement()
    {
        // Resolved once at construction, before any group is sorted into local or remote.
        setLocalHostname();        
    }
    
    private void processConfigurationScope(GraphProperties allProps) throws ConfigurationException
    {
        _initialContSize = allProps.getIntegerProperty(PROPERTY_NAME_INITIAL_CONT_SIZE, DEFAULT_INITIAL_CONT_SIZE);
        _contGrowth = allProps.getIntegerProperty(PROPERTY_NAME_CONT_GROWTH, DEFAULT_CONT_GROWTH);            
        _contFillPercentage = allProps.getIntegerProperty(PROPERTY_NAME_CONTAINER_FILL_PERCENTAGE, DEFAULT_CONTAINER_FILL_PERCENTAGE);            
        
        // Scales the default container's small-page-map maximum by the fill percentage using
        // integer division: a maximum of 1000 pages at the default 80 gives 800. This needs a
        // current session.
        _maxContainerPages = (Session.getCurrent().getFD().getDefaultDB().getDefaultContainer().
            getMaxPagesForSmallPageMap() * _contFillPercentage / 100);
    }
    
    @Override
    protected void configurePlacement(GraphProperties placementProps) throws ConfigurationException
    {
        GraphProperties allProps = placementProps.getScopedProperties(PROPERTY_CONFIG_SCOPE);
        // Only ConfigString is mandatory; the size settings fall back to their defaults.
        allProps.assertRequiredProperties(PROPERTY_CONFIG_REQUIRED);
        
        String configString = allProps.getProperty(PROPERTY_NAME_CONFIG_STRING);            
        
        processConfigurationScope(allProps);
        
        // The master database receives the named map of group references, which
        // verifyExistingPlacement later finds by the same database and object names.
        ooDBObj mdpDb = Session.getCurrent().getFD().newDB(DATABASE_NAME);
        
        ooMap topLevelMap = new ooMap();
        // The map is clustered into the master database's default container before it is named
        // there.
        mdpDb.getDefaultContainer().cluster(topLevelMap);
        mdpDb.nameObj(topLevelMap, CONTAINER_MAP_NAME);
                        
        // Each entry becomes one database numbered by its position. For example, "2,a@b;3" yields
        // IG-MDP0 with groups MDP-0-0 and MDP-0-1, and IG-MDP1 with MDP-1-0 to MDP-1-2.
        String[] fedDbListRef = configString.split(",");
            
        if(fedDbListRef.length > 0)
        {        
            for(int dbNumber = 0; dbNumber < fedDbListRef.length; dbNumber++)
            {
                createContainerSet(fedDbListRef[dbNumber], dbNumber, topLevelMap);
            }                
        }
                
        // Shuffling each list separately and then appending remote after local makes local groups
        // come out first, in random order within each kind.
        Collections.shuffle(_availableGroupList);
        Collections.shuffle(_remoteGroupList);
        
        _availableGroupList.addAll(_remoteGroupList);
    }
    
    /**
     * The position dbNumber supplies both the database name suffix and the middle part of each
     * group name.
     */
    private void createContainerSet(String fedDbSpec, int dbNumber, ooMap topLevelMap) throws ConfigurationException
    {
        int numConts = 0;
        ooDBObj federatedDB = null;
        String federatedDbName = null;
        
        try
        {
            // Spec format: [host@path;]containerCount
            int firstColon = fedDbSpec.indexOf(';');                            
            // With the semicolon at position 0 or absent, the name stays null; with no semicolon
            // the whole entry is read as the count, so "4" asks for four groups in a database
            // created by name alone.
            federatedDbName = firstColon > 0 ? fedDbSpec.substring(0, firstColon) : null;
            numConts =  Integer.parseInt(fedDbSpec.substring(firstColon + 1));
        }
        catch(Exception e)
        {                    
            // Any parse failure, such as a non-numeric count, is reported as a bad ConfigString
            // value.
            throw ConfigurationException.BAD_FORMAT_VALUE("MultipleDatabasePlacement." + PROPERTY_NAME_CONFIG_STRING, e);
        }

        // A count of zero or less creates no database at all.
        if(numConts > 0)
        {        
            if(federatedDbName == null)
            {
                federatedDB = Session.getCurrent().getFD().newDB(DATABASE_NAME + dbNumber);
            }
            else
            {
                // With exactly one '@', both pieces are passed in order. With none or several,
                // only the first piece is passed and the next argument is null.
                String[] dbAndSite = federatedDbName.split("@");
                
                if(dbAndSite.length == 2)
                {
                    federatedDB = Session.getCurrent().getFD().newDB(DATABASE_NAME + dbNumber, 
                        _initialContSize, _contGrowth, dbAndSite[0], dbAndSite[1], 1L); 
                }
                else
                {
                    federatedDB = Session.getCurrent().getFD().newDB(DATABASE_NAME + dbNumber, 
                        _initialContSize, _contGrowth, dbAndSite[0], null, 1L); 
                }
            }

            // Each group gets three containers sharing the same index suffix, sized by the
            // configured initial size and growth.
            for(int contNumber = 0; contNumber < numConts; contNumber++)
            {
                ContainerGroup tmpGroup = null;
                
                ooContObj vertexCont = new ooContObj();
                federatedDB.addContainer(vertexCont, 0, VERTEX_CONTAINER_NAME + contNumber, 
                    _initialContSize, _contGrowth);                    

                ooContObj edgeCont = new ooContObj();
                federatedDB.addContainer(edgeCont, 0, EDGE_CONTAINER_NAME + contNumber, 
                    _initialContSize, _contGrowth);

                ooContObj connectorCont = new ooContObj();
                federatedDB.addContainer(connectorCont, 0, CONNECTOR_CONTAINER_NAME + contNumber, 
                    _initialContSize, _contGrowth);

                String groupName = "MDP-" + dbNumber + "-" + contNumber;
                
                // The persistent group is clustered into its own database, while a reference to
                // it, carrying that database's host name, goes into the master map under the group
                // name.
                PersistentContainerGroup group = new 
                    PersistentContainerGroup(groupName, vertexCont, edgeCont, connectorCont);
                federatedDB.cluster(group);
                topLevelMap.add(new ContainerGroupReference(groupName, 
                    vertexCont, edgeCont, connectorCont, group, federatedDB.getHostName()), groupName);

                tmpGroup = new ContainerGroup(groupName, vertexCont, edgeCont, connectorCont, 
                    group, federatedDB.getHostName());
                
                // The host comparison decides whether this group joins the local or the remote
                // list.
                if(tmpGroup.isLocal(_localHostname))
                {
                    _availableGroupList.add(tmpGroup);
                }
                else
                {
                    _remoteGroupList.add(tmpGroup);
                }
            }
        }                    
        
    }
    
    @Override
    protected void verifyExistingPlacement(GraphProperties placementProps, boolean update) throws ConfigurationException
    {
        // The update flag is not consulted; settings are reread and the group lists are rebuilt
        // from the master map.
        GraphProperties allProps = placementProps.getScopedProperties(PROPERTY_CONFIG_SCOPE);

        processConfigurationScope(allProps);
        
        ooDBObj mdpDb = Session.getCurrent().getFD().lookupDB(DATABASE_NAME);
        // This is the map named in configurePlacement; every element is read as a
        // ContainerGroupReference.
        ooMap topLevelMap = (ooMap)mdpDb.lookupObj(CONTAINER_MAP_NAME);
        
        Iterator iterator = topLevelMap.elements();
        
        while(iterator.hasNext())
        {
            ContainerGroupReference ref = (ContainerGroupReference)iterator.next();

            ContainerGroup group = new ContainerGroup(ref);
            
            if(group.isLocal(_localHostname))
            {
                _availableGroupList.add(group);
            }
            else
            {
                _remoteGroupList.add(group);                
            }
        }
        
        Collections.shuffle(_availableGroupList);
        Collections.shuffle(_remoteGroupList);
        
        _availableGroupList.addAll(_remoteGroupList);
    }

    private void setLocalHostname()
    {
        try
        {
            _localHostname = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            // falls back to "localhost" below
        }
        finally
        {
            // Whatever the lookup did, the field is non-null after this method.
            if(_localHostname == null)
            {
                _localHostname = "localhost";
            }            
        }
    }
    
    @Override
    public void shutdown()
    {
    }

    @Override
    protected void upgradePlacementFrom(String oldPlacement, String currentClassName,
        GraphProperties configuration) throws StorageException
    {
        // Upgrading from any earlier placement is always rejected.
        throw StorageException.PLACEMENT_UPGRADE_ERROR(oldPlacement, this.getClass().getName(), null);
    }
    
    public int getMaxContainerPages()
    {
        return _maxContainerPages;
    }
    
    public ContainerGroup getReplacementContainerGroup(ContainerGroup usedGroup)
    {
        ContainerGroup tmpGroup = null;
        
        // This one lock guards the available list, the in-use list and the round-robin cursor.
        synchronized(_availableGroupList)
        {
            if(usedGroup != null)
            {    
                // The returned group leaves the in-use list, so round-robin sharing no longer
                // offers it, and it is not put back into the available list.
                _inUseGroupList.remove(usedGroup);
            }
            
            while (tmpGroup == null && _availableGroupList.size() > 0)
            {
                tmpGroup = _availableGroupList.get(0);
                // A taken group is moved to the in-use list only if it is usable.
                _availableGroupList.remove(tmpGroup);
                
                // An unusable group is dropped from both lists for good and the loop tries the
                // next one.
                if(!tmpGroup.isUsable())
                {
                    tmpGroup = null;
                }
                else
                {
                    _inUseGroupList.add(tmpGroup);
                }
            }
            
            // No fresh group left: share the in-use groups round-robin
            if(tmpGroup == null && _inUseGroupList.size() > 0)
            {
                // For example, with three in-use groups and the cursor at 4, index 1 is returned
                // and the cursor becomes 5. With both lists empty the method returns null.
                tmpGroup = _inUseGroupList.get(_inUseIndex++ % _inUseGroupList.size());
            }
        }
        
        return tmpGroup;
    }
}
