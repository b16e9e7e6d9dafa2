package com.solnevia.impl.plugins.adp.persistent;

import com.objy.db.app.OneToMany;
import com.objy.db.app.ToManyRelationship;
import com.objy.db.app.ooFDObj;
import com.objy.db.app.ooObj;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container count and size settings for storage. Sizes are kept in KB and converted to pages of
 * the current federation on first use.
 */
public class PersistentStorageSpecification extends ooObj
{
    private static final Logger logger = LoggerFactory.getLogger(PersistentStorageSpecification.class);

    // storage spec 1:m storage relationship
    public static OneToMany storage_Relationship()
    {
        return new OneToMany("storage", "com.solnevia.impl.plugins.adp.persistent.PersistentStorage", "specification",
                             (byte) 3, (byte) 3, false, false, (byte) 3);
    }

    private ToManyRelationship storage;

    private String name;
    private int initialContainers;
    private int maximumContainers;
    private int initialContainerSizeKB;
    private int maximumContainerSizeKB;
    private short containerGrowthPercentage;

    // transient values cached from provided spec.
    // these are not persisted - and are lazy set from the non-page based spec
    // while the "public" accessors take the non-page version for user property
    // configuration, this provides lazy evaluation of the relavent page size
    // for the current ooFD instance
    private transient boolean _cacheSet = false;
    private transient int _initialContainerPages;
    private transient int _containerPageLimit;

    // the cached reference to the ooFD instance for the current DB
    // set during lazy cache setting above
    private transient ooFDObj _currentFD = null;


    public PersistentStorageSpecification(final String pName, final int pInitCon, final int pMaxCon, final int pInitKB, final int pMaxKB, final short pGrowth)
    {
        name = pName;
        initialContainers = pInitCon;
        maximumContainers = pMaxCon;
        initialContainerSizeKB = pInitKB;
        maximumContainerSizeKB = pMaxKB;
        containerGrowthPercentage = pGrowth;
    }

    public String getName()
    {
        this.fetch();
        return name;
    }

    public int getInitialContainers()
    {
        this.fetch();
        return initialContainers;
    }

    public int getMaximumContainers()
    {
        this.fetch();
        return maximumContainers;
    }

    public int getInitialContainerSizeKB()
    {
        this.fetch();
        return initialContainerSizeKB;
    }

    public int getMaximumContainerSizeKB()
    {
        this.fetch();
        return maximumContainerSizeKB;
    }

    public short getContainerGrowthPercentage()
    {
        this.fetch();
        return containerGrowthPercentage;
    }

    /**
     * Example: 8 KB pages and 1024 KB initial size give 128 pages.
     */
    public int getInitialContainerPages()
    {
        if (!_cacheSet)
        {
            calculatedCachedValues();
        }
        return _initialContainerPages;
    }

    public int getContainerPageLimit()
    {
        this.fetch();
        if (!_cacheSet)
        {
            calculatedCachedValues();
        }
        return _containerPageLimit;
    }

    private ooFDObj getCurrentFD()
    {
        if (_currentFD == null)
        {
            _currentFD = this.getContainer().getDB().getFD();
        }
        return _currentFD;
    }

    /**
     * Page counts are capped at 0xFFFE pages, which is 524272 KB with 8 KB pages. A maximum size
     * of zero or less is kept as is, not converted to pages. The values are computed once per
     * in-memory instance.
     */
    private void calculatedCachedValues()
    {
        this.fetch();
        final ooFDObj fd = getCurrentFD();
        final int pageSize = (int) (fd.getPageSize() / 1024L);
        _initialContainerPages = getInitialContainerSizeKB() / pageSize;
        if (_initialContainerPages > 0XFFFE)
        {
            logger.warn("Configured initial container size [{}KB] for specification \"{}\" is beyond container limit ["+ (0XFFFE * pageSize) + "KB]",
                        getInitialContainerSizeKB(), name);
            _initialContainerPages = 0XFFFE;
        }
        _containerPageLimit = getMaximumContainerSizeKB();
        if (_containerPageLimit > 0)
        {
            _containerPageLimit = getMaximumContainerSizeKB() / pageSize;
            if (_containerPageLimit > 0XFFFE)
            {
                logger.warn("Configured maximum container size [{}KB] for specification \"{}\" is beyond container limit ["+ (0XFFFE * pageSize) + "KB]",
                            getMaximumContainerSizeKB(), name);
                _containerPageLimit = 0XFFFE;
            }
        }
        _cacheSet = true;
    }

    // reset all settings (except name) via update memberwise
    // the calling client should consider any implications of changing
    // this configuration for previously configured stroage
    // mark configuration "dirty"
    public void update(final int pInitCon, final int pMaxCon, final int pInitKB, final int pMaxKB, final short pGrowth)
    {
        markModified();
        initialContainers = pInitCon;
        maximumContainers = pMaxCon;
        initialContainerSizeKB = pInitKB;
        maximumContainerSizeKB = pMaxKB;
        containerGrowthPercentage = pGrowth;
    }
}
