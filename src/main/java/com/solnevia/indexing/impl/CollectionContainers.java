/*
 * Persistent holder for an index's group of containers and the one currently being filled. Getters
 * call fetch() before reading persistent fields, and setters call markModified() before writing
 * them. The recent container's OID is also cached in a transient field.
 */
package com.solnevia.indexing.impl;

import com.objy.db.app.Iterator;
import com.objy.db.app.OneToMany;
import com.objy.db.app.ToManyRelationship;
import com.objy.db.app.ooContObj;
import com.objy.db.app.ooId;
import com.objy.db.app.ooObj;

public class CollectionContainers extends ooObj
{
    private ooContObj recentContainer;
    private ToManyRelationship containerGroup;

    /**
     * This field is transient, so it is null after the object is loaded from the database.
     * getRecentContainerOid refills it from recentContainer on first use.
     */
    private transient ooId recentContainerOid;

    protected static OneToMany containerGroup_Relationship()
    {
        return new OneToMany("containerGroup", ooContObj.class.getName(), (byte)3, (byte)3, false, false, (byte)3);
    }

    public Iterator getAllContainers()
    {
        fetch();
        return containerGroup.scan();
    }


    /**
     * Seeds the group with its first container, so the group starts out holding the recent
     * container.
     */
    public CollectionContainers(ooContObj recentContainer)
    {
        setRecentContainer(recentContainer);
        addToContainerGroup(recentContainer);
    }

    public void setRecentContainer(ooContObj ooContObject)
    {
        markModified();
        recentContainer = ooContObject;
        recentContainerOid = ooContObject.getOid();
    }

    public ooContObj getRecentContainer()
    {
        fetch();
        return recentContainer;
    }

    public ooId getRecentContainerOid()
    {
        if (recentContainerOid == null)
        {
            fetch();
            recentContainerOid = recentContainer.getOid();
        }
        return recentContainerOid;
    }

    public void addToContainerGroup(ooContObj cont)
    {
        fetch();
        markModified();
        // Adding a container that is already in the group does nothing, so callers may add the
        // recent container again without creating a duplicate.
        if (containerGroup.includes(cont))
            return;
        containerGroup.add(cont);
    }

    public Object[] getContainerGroup()
    {
        fetch();
        return containerGroup.toArray();
    }

}
