// Stand-in for the host object-database API: an object id made of database, container, page and slot numbers.
package com.objy.db.app;

public class ooId
{

    private final int db;
    private final int oc;
    private final int page;
    private final int slot;
    private final long typeN;

    public ooId(int db, int oc, int page, int slot, long typeN)
    {
        this.db = db;
        this.oc = oc;
        this.page = page;
        this.slot = slot;
        this.typeN = typeN;
    }

    public int getDB()
    {
        return db;
    }

    public int getOC()
    {
        return oc;
    }

    public int getPage()
    {
        return page;
    }

    public int getSlot()
    {
        return slot;
    }

    /** The type number of the object's class, or 0 when the id does not carry it. */
    public long getTypeN()
    {
        return typeN;
    }

    /** The id as text: #db-oc-page-slot. */
    public String getString()
    {
        return "#" + db + "-" + oc + "-" + page + "-" + slot;
    }

    public String getStoreString()
    {
        return getString();
    }

    @Override
    public String toString()
    {
        return getString();
    }

    /** Ids are equal when they name the same place; the type number is not compared. */
    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof ooId))
            return false;
        ooId that = (ooId) other;
        return db == that.db && oc == that.oc && page == that.page && slot == that.slot;
    }

    @Override
    public int hashCode()
    {
        return ((slot * 31 + page) * 31 + oc) * 31 + db;
    }
}
