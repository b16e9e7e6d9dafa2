package com.solnevia.impl.plugins.adp;

import com.objy.db.app.storage.ooContObj;

/**
 * A Container (wrapper extension of a ooContObj) that includes all the data
 * necessary for Placement
 */
public class PlacementContainer extends ooContObj
{
    // This Container OID
    private long ooContObjOid = 0;
    
    // Our Objy Container OID
    private long persistentContainerOid = 0;

    // Limit to objects in this container
    private int pageLimit = 0;
    
    /**
     * Sets the fields without markModified, as for a newly built object.
     */
    public PlacementContainer(long oid, long objyContainer, int pageLimit)
    {
        // Set our container OID at creation
        this.ooContObjOid = oid;
        
        // Set our Objy Container OID at creation
        this.persistentContainerOid = objyContainer;
        
        // Set our page limit
        this.pageLimit = pageLimit;
    }

    /**
     * The Objy container oid value
     * 
     */
    public long getPersistentContainerOid()
    {
        // fetch refreshes persistent state before the field is read.
        fetch();
        return persistentContainerOid;
    }

    /**
     * The ooContObj oid
     * 
     */
    public long getContObjOid()
    {
        fetch();
        return ooContObjOid;
    }
    
    /**
     * Return the pageLimit for this container
     * 
     */
    public int getPageLimit()
    {
        fetch();
        return pageLimit;
    }
    
    /**
     * The ooContObj oid
     * 
     */
    public void setContObjOid(long oid)
    {
        // markModified records the change before the field is written.
        markModified();
        ooContObjOid = oid;
    }

    /**
     * The Objy container oid value
     * 
     */
    public void setPersistentContainerOid(long oid)
    {
        // Same as above: markModified before the write.
        markModified();
        persistentContainerOid = oid;
    }
}
