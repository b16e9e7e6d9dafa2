// Stand-in for the host object-database API: a to-many relationship field, created and kept by the host as a
// view onto the owner's stored slot of that name. Changing it also changes the inverse of a bidirectional relationship.
package com.objy.db.app;

import java.util.ArrayList;
import java.util.List;

public class ToManyRelationship
{
    private final ooObj owner;
    private final String name;

    ToManyRelationship(ooObj owner, String name)
    {
        this.owner = owner;
        this.name = name;
    }

    public void add(ooObj target)
    {
        members().add(target);
        ooFDObj.modified(owner);
        ooFDObj.inverse(owner, name, target, true);
    }

    public void clear()
    {
        for (Object member : live())
            ooFDObj.inverse(owner, name, (ooObj) member, false);
        owner.slots().remove(name);
        ooFDObj.modified(owner);
    }

    public boolean includes(ooObj target)
    {
        return live().contains(target);
    }

    public long size()
    {
        return live().size();
    }

    public java.util.Iterator iterator()
    {
        return live().iterator();
    }

    public Iterator scan()
    {
        return new Iterator(live());
    }

    public Object[] toArray()
    {
        return live().toArray();
    }

    private List<Object> live()
    {
        List<Object> members = new ArrayList<Object>();
        for (Object member : members())
            if (ooFDObj.live(member) != null)
                members.add(member);
        return members;
    }

    @SuppressWarnings("unchecked")
    private List<Object> members()
    {
        List<Object> members = (List<Object>) owner.slots().get(name);
        if (members == null)
        {
            members = new ArrayList<Object>();
            owner.slots().put(name, members);
        }
        return members;
    }
}
