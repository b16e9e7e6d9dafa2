// Stand-in for the host object-database API: tells persist() where to place a new object.
package com.objy.db.app;

public class PlacementConditions
{
    private String purpose;
    private ooObj relatedObject;
    private ooId relatedOid;
    private long relatedTypeNumber;

    public PlacementConditions()
    {
    }

    public PlacementConditions(String purpose, ooObj relatedObject)
    {
        this.purpose = purpose;
        this.relatedObject = relatedObject;
    }

    public PlacementConditions(String purpose, ooId relatedOid, long relatedTypeNumber)
    {
        this.purpose = purpose;
        this.relatedOid = relatedOid;
        this.relatedTypeNumber = relatedTypeNumber;
    }

    public void setPurpose(String purpose)
    {
        this.purpose = purpose;
    }

    public void setRelatedObject(ooObj relatedObject)
    {
        this.relatedObject = relatedObject;
    }

    ooObj relatedObject()
    {
        return relatedObject;
    }

    ooId relatedOid()
    {
        return relatedOid;
    }

    long relatedTypeNumber()
    {
        return relatedTypeNumber;
    }
}
