/*
 * Stores a named zone as a persisted object and groups locations under it through a one-to-many
 * relationship whose inverse is "zone" on PersistentLocation. The mutators mark the object
 * modified before changing the relationship, and the getters fetch before reading.
 */
package com.solnevia.impl.plugins.adp.persistent;

import com.objy.db.app.OneToMany;
import com.objy.db.app.ToManyRelationship;
import com.objy.db.app.ooObj;

public class PersistentZone extends ooObj
{
    private String name;

    // 1:m relationship with locations
    @SuppressWarnings("unused")
    public static OneToMany locations_Relationship()
    {
        return new OneToMany("locations", "com.solnevia.impl.plugins.adp.persistent.PersistentLocation", "zone", (byte) 3, (byte) 3, false, false, (byte) 2);
    }

    private ToManyRelationship locations;

    public PersistentZone(final String pName)
    {
        name = pName;
    }

    public void addLocation(final PersistentLocation add)
    {
        markModified();
        locations.add(add);
    }

    public ToManyRelationship getLocations()
    {
        this.fetch();
        return locations;
    }

    public String getName()
    {
        this.fetch();
        return name;
    }

    /**
     * Unlinks every location from this zone, leaving the zone's name unchanged.
     */
    public void clear()
    {
        markModified();
        locations.clear();
    }
}
