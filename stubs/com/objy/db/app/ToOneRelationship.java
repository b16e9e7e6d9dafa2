// Stand-in for the host object-database API: a to-one relationship field, created and kept by the host as a
// view onto the owner's stored slot of that name. Changing it also changes the inverse of a bidirectional relationship.
package com.objy.db.app;

public class ToOneRelationship
{
    private final ooObj owner;
    private final String name;

    ToOneRelationship(ooObj owner, String name)
    {
        this.owner = owner;
        this.name = name;
    }

    public void form(ooObj target)
    {
        ooFDObj.inverse(owner, name, get(), false);
        owner.slots().put(name, target);
        ooFDObj.modified(owner);
        ooFDObj.inverse(owner, name, target, true);
    }

    public void clear()
    {
        ooFDObj.inverse(owner, name, get(), false);
        owner.slots().remove(name);
        ooFDObj.modified(owner);
    }

    public boolean exists()
    {
        return get() != null;
    }

    /** The related object, or null when the relationship is not formed. */
    public ooObj get()
    {
        return (ooObj) ooFDObj.live(owner.slots().get(name));
    }
}
