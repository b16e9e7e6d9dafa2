/*
 * Places index objects into a chain of containers tracked by a shared CollectionContainers object.
 * When the database asks for a new container because the recent one is full, a new named container
 * is created, added to the group and made the recent one. Tree nodes are clustered with the recent
 * container; other objects are clustered with the object they were requested near.
 */
package com.solnevia.indexing.impl;

import com.objy.db.app.ClusterStrategy;
import com.objy.db.app.ooContObj;
import com.objy.db.app.ooDBObj;
import com.objy.db.app.ooId;
import com.objy.db.app.ooObj;

public class CollectionClusterStrategy extends ClusterStrategy
{
    private ooDBObj indexDatabase;
    private String indexName;
    private CollectionContainers collectionContainers;

    CollectionClusterStrategy(final ooDBObj indexDatabase,
                              final String indexName,
                              final CollectionContainers collectionContainers)
    {
        this.indexDatabase = indexDatabase;
        this.indexName = indexName;
        this.collectionContainers = collectionContainers;

        setPriorityBits(30);
    }

    /**
     * A new container is created only when the object passed in is the current recent container.
     * With three containers in the group, the new one is named indexName + "_igExtended_3". Any
     * other request gets the existing recent container back.
     */
    public com.objy.db.app.ooContObj newContainer(Object ooobject)
    {
        if (((ooObj)ooobject).equals(collectionContainers.getRecentContainer()))
        {
            ooContObj cont = new ooContObj();

            indexDatabase.addContainer(cont, 0, indexName + "_igExtended_"
                    + collectionContainers.getContainerGroup().length, 0, 0);

            collectionContainers.addToContainerGroup(cont);
            collectionContainers.setRecentContainer(cont);
            return cont;
        }
        else
            return collectionContainers.getRecentContainer();
    }

    public long requestClusterNative(long clusnative, ooId obj)
    {
        // all node objects go in the most recent container
        if (isTreeNode(clusnative))
            return clusterNative(clusnative, collectionContainers.getRecentContainerOid());
        return clusterNative(clusnative, obj);
    }

}
