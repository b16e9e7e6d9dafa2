/*
 * Models one storage database of a group as a persisted object, and hands out its containers for
 * use. The constructor links the location and specification. initializeStorage must run next: it
 * builds the two container lists and names and creates the database, and it reads the owner group,
 * which must already be linked. New containers always join the available list, and containerFull
 * later moves them to the full list. provideContainer picks from the available list round-robin,
 * and provideNewContainer grows the set. Transient fields cache the database handle, pipeline
 * manager, OID and iterator for each in-memory instance.
 */
package com.solnevia.impl.plugins.adp.persistent;

import com.solnevia.StorageException;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.adp.ContainerListener;
import com.solnevia.impl.plugins.adp.PlacementException;
import com.solnevia.impl.plugins.adp.StorageContainer;
import com.solnevia.impl.plugins.adp.pipelining.DatabasePipelineRecord;
import com.solnevia.impl.plugins.adp.tasking.LockAquirer;
import com.solnevia.impl.plugins.adp.tasking.LockedContainerResult;
import com.solnevia.impl.util.MultiIterator;
import com.objy.db.app.ManyToOne;
import com.objy.db.app.OneToOne;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooObj;
import com.objy.db.app.storage.ooDBObj;
import com.objy.db.util.ooTreeListX;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistentStorage extends ooObj implements Iterable<PersistentContainer>
{
    private static final Logger logger = LoggerFactory.getLogger(PersistentStorage.class);

    /**
     * With group "g" and instance 2, initializeStorage names the database "ADP-g-2".
     */
    private static final String DATABASE_NAME_PREFIX = "ADP-";

    /**
     * Caps how many extra containers one provideNewContainer call creates before its final
     * container.
     */
    private static final int CREATE_SET_CHUNK_SIZE = 5;

    // 1:m relationship with location (m-side main)
    @SuppressWarnings("unused")
    public static ManyToOne location_Relationship()
    {
        return new ManyToOne("location", "com.solnevia.impl.plugins.adp.persistent.PersistentLocation", "storage", (byte) 3, (byte) 3, false, false, (byte) 3);
    }

    private ToOneRelationship location;

    // 1:m relationship with specification (m-side main)
    @SuppressWarnings("unused")
    public static ManyToOne specification_Relationship()
    {
        return new ManyToOne("specification", "com.solnevia.impl.plugins.adp.persistent.PersistentStorageSpecification", "storage", (byte) 3, (byte) 3, false, false,
                             (byte) 3);
    }

    private ToOneRelationship specification;

    // 1:1 relationship with PersistentPipelineManager
    @SuppressWarnings("unused")
    public static OneToOne pipelineManager_Relationship()
    {
        return new OneToOne("pipelineManager", "com.solnevia.impl.plugins.adp.persistent.PersistentPipelineManager", "owner", (byte) 3, (byte) 3, false, false,
                            (byte) 3);
    }

    private ToOneRelationship pipelineManager;

    // 1:m relationship with owner (store reference) (m-side main)
    @SuppressWarnings("unused")
    public static ManyToOne owner_Relationship()
    {
        return new ManyToOne("owner", "com.solnevia.impl.plugins.adp.persistent.PersistentGroup", "storage", (byte) 3, (byte) 3, false, false, (byte) 3);
    }

    private ToOneRelationship owner;

    /**
     * Null until the first initializeStorage call. That method uses it as its "first run" guard,
     * and getStorageDB only looks up a database when it is set.
     */
    private String databaseName = null;
    /**
     * Counts the containers in both lists since the last clear. It supplies the numeric suffix of
     * each container name and is checked against the specification's maximum.
     */
    private int containerCount = 0;

    // containers that still have capacity; order is not important
    private ooTreeListX availableContainers = null;

    // the full container list is separated for speed
    // when providing a container the available list is
    // only iterated - and we dont have to get all the
    // un-required containers within the set into page
    private ooTreeListX fullContainers = null;

    // the underlying storage obj DB
    // this is calculated on demand so we open a transient DB handle
    // NB: you must therefore mark this "TRANSIENT"
    private transient ooDBObj _database = null;

    // the cached pipeline manager of this storage
    private transient PersistentPipelineManager _pipelineManager = null;

    // general seed for round-robin container selection for this storage
    private transient int _currentIndexSeed = 0;

    // this object ID
    private transient long _thisOid = 0L;

    // canonical container iterator (available + full sets)
    private transient MultiIterator<PersistentContainer> _containerIterable = null;


    /**
     * Only location and specification are linked here. The owner and pipeline manager
     * relationships are left unformed.
     */
    public PersistentStorage(final PersistentLocation location, final PersistentStorageSpecification specification)
    {
        this.location.form(location);
        this.specification.form(specification);
    }

    /**
     * The first call creates the lists, the database and, if the group enables it, pipelining.
     * Later calls only top up the containers. For example, with initialContainers 3 and
     * containerCount 1, two containers are created. A host-only location is rejected before
     * anything is changed.
     */
    public void initializeStorage(final int instance, final String groupName)
    {
        markModified();
        final PersistentLocation location = (PersistentLocation) this.location.get();
        if (location.isHostOnly())
        {
            throw StorageException.ERROR_CREATING_PLACEMENT(PlacementException.STORAGE_IN_HOST_ONLY_LOCATION(location.getName()));
        }
        final PersistentStorageSpecification spec = (PersistentStorageSpecification) specification.get();
        if (databaseName == null)
        {
            fullContainers = new ooTreeListX();
            // Each list is clustered with this object so it is stored alongside it.
            cluster(fullContainers);
            availableContainers = new ooTreeListX();
            cluster(availableContainers);
            databaseName = DATABASE_NAME_PREFIX + groupName + '-' + instance;
            logger.debug("Initialising storage database for {}", databaseName);
            // Storing the handle here lets later getStorageDB calls skip the lookup by name.
            _database = getContainer().getDB().getFD().newDB(databaseName, spec.getInitialContainerPages(),
                                                             spec.getContainerGrowthPercentage(), location.getHost(),
                                                             location.getPath(), 1L);
            final PersistentGroup myGroup = (PersistentGroup) owner.get();
            if (myGroup.isPipeliningEnabled())
            {
                initializePipelining(myGroup.getPipelineSpecification());
            }
        }
        // Containers created here get no listener, so no creation callback fires.
        while (containerCount < spec.getInitialContainers())
        {
            createNewStorageContainer(null);
        }
    }

    /**
     * The manager is cached and initialized against this storage's database, which
     * initializeStorage has already created. Every existing container is then given a pipeline id
     * from the new manager, so containers made before pipelining was enabled also get one.
     */
    public void initializePipelining(final PersistentPipelineSpecification pipelineSpec)
    {
        markModified();
        logger.debug("Enabling pipelining for {}", databaseName);
        final PersistentPipelineManager manager = new PersistentPipelineManager();
        pipelineManager.form(manager);
        _pipelineManager = manager;
        manager.initialize(pipelineSpec, getStorageDB());
        for (final PersistentContainer pc : this)
        {
            final StorageContainer sc = (StorageContainer) pc.getContainerReference();
            sc.setPipelineOid(manager.getPipelineIdForContainer(sc));
        }
    }

    public void updatePipelining(final PersistentPipelineSpecification newSpec) throws PlacementException
    {
        markModified();
        final PersistentGroup group = (PersistentGroup) owner.get();
        final PersistentPipelineManager manager = (PersistentPipelineManager) pipelineManager.get();

        // A change that needs a restart shuts down, unlinks and deletes the old manager, then
        // builds a fresh one. That rebuild also reassigns the pipeline ids of all containers.
        // Other changes are applied to the running manager.
        if (group.getPipelineSpecification().updateRequiresRestart(newSpec))
        {
            manager.shutdown();
            pipelineManager.clear();
            manager.delete();
            initializePipelining(newSpec);
        }
        else
        {
            manager.updateConfiguration(newSpec);
        }
    }

    /**
     * Deletes each container object and its persistent wrapper, and only then empties both lists,
     * so the loop never iterates a list that is being cleared. databaseName is kept, so a later
     * initializeStorage call skips database creation and only recreates the initial containers.
     */
    public void clear()
    {
        markModified();
        for (final PersistentContainer pc : this)
        {
            final StorageContainer sc = (StorageContainer) pc.getContainerReference();
            sc.delete();
            pc.delete();
        }
        fullContainers.clear();
        availableContainers.clear();
        containerCount = 0;
    }

    /**
     * Creates one container in the storage database and wraps it in a PersistentContainer. The two
     * are cross-linked by OID, the wrapper is added to the available list and the count is
     * incremented. The listener, if any, is told last.
     */
    private StorageContainer createNewStorageContainer(final ContainerListener listener)
    {
        markModified();
        final PersistentStorageSpecification spec = (PersistentStorageSpecification) this.specification.get();
        final PersistentGroup myGroup = (PersistentGroup) owner.get();
        final String groupName = myGroup.getName();
        final long thisStorageOid = getThisOid();
        final int containerPageLimit = spec.getContainerPageLimit();
        // For group "g", database "ADP-g-2" and containerCount 4, the name is "g-ADP-g-2-4".
        final String containerName = groupName + '-' + databaseName + '-' + containerCount;
        final int initialContainerPages = spec.getInitialContainerPages();
        final short containerGrowthPercent = spec.getContainerGrowthPercentage();
        if (logger.isDebugEnabled())
        {
            logger.debug("Adding container to storage group {} : [pInit={}, pGro={}, pLim={}]", databaseName, initialContainerPages, containerGrowthPercent, containerPageLimit);
        }
        // The zero arguments are placeholders. The container's own OID and its wrapper's OID only
        // exist after the database and clustering steps below, so they are set afterwards.
        final StorageContainer newContainer = new StorageContainer(0L, 0L, thisStorageOid, 0L, containerPageLimit);

        getStorageDB().addContainer(newContainer, 0, containerName, initialContainerPages, containerGrowthPercent);
        // The OID is read after addContainer because the container has one only once it is placed
        // in the database.
        newContainer.setContObjOid(ObjectivityUtilities.getLongFromOid(newContainer.getOid()));

        if (myGroup.isPipeliningEnabled())
        {
            final PersistentPipelineManager pipelineManager = getPipelineManager();
            newContainer.setPipelineOid(pipelineManager.getPipelineIdForContainer(newContainer));
        }

        final PersistentContainer pc = new PersistentContainer(newContainer, newContainer.getContObjOid());
        // The wrapper is clustered into this object's container, not into the new storage
        // container.
        getContainer().cluster(pc);
        newContainer.setPersistentContainerOid(ObjectivityUtilities.getLongFromOid(pc.getOid()));

        // Every new container starts on the available list, whatever its size.
        availableContainers.add(pc);

        containerCount++;


        if (logger.isDebugEnabled())
        {
            logger.debug("Added new container with name " + containerName + " and id [{}] to storage [{}]", pc.getOid().getString(), this.getOid().getString());
        }

        // A listener failure is logged and swallowed. The container stays created and counted, and
        // it is still returned.
        if (listener != null)
        {
            try
            {
                logger.debug("PersistentStorage calling ContainerListener 'newContainerCreated' for group {}", groupName);
                listener.newContainerCreated(groupName, newContainer);
            }
            catch (final Exception e)
            {
                logger.warn("Unexpected error in ContainerListener 'newContainerCreated' for group {} : {}", groupName,
                            (e.getMessage() != null ? e.getMessage() : e.getClass().getName()));
            }
        }

        return newContainer;
    }

    /**
     * When the available list is shorter than initialContainers, up to CREATE_SET_CHUNK_SIZE
     * containers are created first, stopping one below the maximum. One more container is always
     * created and returned. With a maximum of 10 and a count of 7, the loop creates two (count
     * reaches 9), and the final call brings the count to 10.
     */
    public StorageContainer provideNewContainer(final ContainerListener listener)
    {
        markModified();
        final PersistentStorageSpecification spec = (PersistentStorageSpecification) this.specification.get();
        if (availableContainers.size() < spec.getInitialContainers())
        {
            int createChunk = CREATE_SET_CHUNK_SIZE;
            while ( (containerCount < (spec.getMaximumContainers() - 1)) && (createChunk-- > 0) )
            {
                createNewStorageContainer(listener);
            }
        }

        final StorageContainer newContainer = createNewStorageContainer(listener);
        return newContainer;
    }

    // returns a locked available container, or a create suggestion
    // when no container could be locked and capacity remains
    public LockedContainerResult provideContainer(final LockAquirer tryLock)
    {
        // The persistent fields must be fetched before the list size is read.
        fetch();
        final int listCount = availableContainers.size();
        LockedContainerResult result = null;
        if (listCount != 0)
        {
            // A zero or saturated seed is reseeded from the clock modulo 32767, giving a value
            // from 0 to 32766.
            if ((_currentIndexSeed == 0) || (_currentIndexSeed == Integer.MAX_VALUE))
            {
                _currentIndexSeed = (int) ( ( System.currentTimeMillis() ) % 32767L);
            }
            // With seed 100 and 3 containers, the search tries indices 1, 2 and 0, then stops when
            // the index returns to 1, so each container is tried once. A successful lock breaks
            // out before the increment, so the next call tries that same container first.
            final int startIndexSeed = _currentIndexSeed % listCount;
            do
            {
                final PersistentContainer pc = (PersistentContainer) availableContainers.get(_currentIndexSeed % listCount);
                final LockedContainerResult lockResult = tryLock.canAquireLock(pc);
                if (lockResult != null)
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Providing container for use with id [{}] - storage id [{}]", pc.getOid().getString(), this.getOid().getString());
                    }
                    result = lockResult;
                    result.setGroupName(getOwner().getName());
                    break;
                }
            } while ( ( ++_currentIndexSeed % listCount ) != startIndexSeed);
        }
        // A create suggestion is returned only when nothing could be locked (including an empty
        // list) and the count is below the maximum. Otherwise the result is null.
        if ( ( result == null ) && hasFreeContainerCapacity() )
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Suggesting create container - storage id [{}]", this.getOid().getString());
            }
            result = LockedContainerResult.canCreate(this);
            result.setGroupName(getOwner().getName());
        }
        return result;
    }

    /**
     * Moves a container from the available list to the full list. Repeat calls for a container
     * already on the full list are ignored. A container on neither list only triggers a warning
     * and a debug listing of both lists.
     */
    public void containerFull(final PersistentContainer full)
    {
        markModified();
        if (availableContainers.contains(full))
        {
            logger.debug("Moving full container with id [{}] - storage id [{}]", full.getOid().getString(), this.getOid().getString());
            availableContainers.remove(full);
            fullContainers.add(full);
        }
        else if (fullContainers.contains(full))
        {
            logger.debug("Full container with id [{}] in storage id [{}] already in full list, ignoring", full.getOid().getString(), this.getOid().getString());
        }
        else
        {
            logger.warn("Full container not found in expected storage group {}", databaseName);
            logger.debug("Full container id [{}] - storage id [{}]", full.getOid().getString(), this.getOid().getString());
            for (ListIterator<PersistentContainer> li = availableContainers.listIterator(); li.hasNext(); )
            {
                PersistentContainer c = li.next();
                logger.debug("\tlisting Avaliable container id [{}]", c.getOid().getString());
            }
            for (ListIterator<PersistentContainer> li = fullContainers.listIterator(); li.hasNext(); )
            {
                PersistentContainer c = li.next();
                logger.debug("\tlisting Full container id [{}]", c.getOid().getString());
            }

        }
    }

    /**
     * Full containers count too, so capacity depends on containerCount, not on the available list.
     */
    private boolean hasFreeContainerCapacity()
    {
        fetch();
        final PersistentStorageSpecification spec = (PersistentStorageSpecification) this.specification.get();
        return containerCount < spec.getMaximumContainers();
    }

    public PersistentGroup getOwner()
    {
        fetch();
        return (PersistentGroup) owner.get();
    }

    public PersistentLocation getLocation()
    {
        fetch();
        return (PersistentLocation) location.get();
    }

    public PersistentStorageSpecification getSpecification()
    {
        fetch();
        return (PersistentStorageSpecification) specification.get();
    }

    /**
     * A storage whose location has a null host is treated as sharing a host with any other
     * storage.
     */
    public boolean isOnSameHostAs(final PersistentStorage oStorage)
    {
        final String thisHost = getLocation().getHost();
        return (thisHost == null) || thisHost.equals(oStorage.getLocation().getHost());
    }

    /**
     * A null zone on this storage always gives false, even when the other storage also has no
     * zone.
     */
    public boolean isInSameZoneAs(final PersistentStorage oStorage)
    {
        final PersistentZone thisZone = getLocation().getZone();
        if (thisZone != null)
        {
            return thisZone.equals(oStorage.getLocation().getZone());
        }
        return false;
    }

    public String getStorageId()
    {
        fetch();
        return databaseName;
    }

    /**
     * Looks up the database by name only once. The result stays null while the storage is
     * uninitialized.
     */
    private ooDBObj getStorageDB()
    {
        if (_database == null)
        {
            fetch();
            if (databaseName != null)
            {
                _database = getContainer().getDB().getFD().lookupDB(databaseName);
            }
        }
        return _database;
    }

    /**
     * Loaded lazily from the relationship, unless initializePipelining has already cached it.
     */
    private PersistentPipelineManager getPipelineManager()
    {
        if (_pipelineManager == null)
        {
            fetch();
            _pipelineManager = (PersistentPipelineManager) pipelineManager.get();
        }
        return _pipelineManager;
    }

    // lookup this storage DB number and pipelines and create
    // a PipelineRecord for use in transaction pipelining
    public DatabasePipelineRecord getDatabasePipelineRecord()
    {
        // Combines the storage database's number with every pipeline OID. This relies on
        // pipelining having been initialized for this storage.
        final long[] pipelineIds = getPipelineManager().getAllPipelineOids();
        final int dbNo = (int) getStorageDB().getNumber();
        return new DatabasePipelineRecord(dbNo, pipelineIds);
    }

    /**
     * Zero marks the OID as not yet computed.
     */
    private long getThisOid()
    {
        if (_thisOid == 0L)
        {
            _thisOid = ObjectivityUtilities.getLongFromOid(this.getOid());
        }
        return _thisOid;
    }

    /**
     * Iterates the available containers first, then the full ones. The combined iterable is built
     * once around the two list objects, and clear() empties those lists rather than replacing
     * them, so the cached iterable keeps seeing the current contents.
     */
    @Override
    public Iterator<PersistentContainer> iterator()
    {
        fetch();
        if (_containerIterable == null)
        {
            final ArrayList<Iterable<PersistentContainer>> iterables = new ArrayList<Iterable<PersistentContainer>>(2);
            iterables.add(availableContainers);
            iterables.add(fullContainers);
            _containerIterable = new MultiIterator<PersistentContainer>(iterables);
        }
        return _containerIterable.iterator();
    }
}
