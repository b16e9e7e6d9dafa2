/*
 * Static helpers that build per-container field indexes for graph classes and keep one tracking
 * record per class, field and group. addIndex creates or rebuilds an index on one container and
 * registers its record. getGraphIndexNames reads those records back by group, and
 * addIndexesToNewContainer replays them onto a fresh container. getGroupName maps a class to the
 * vertex, edge or default group by its schema base class.
 */
package com.solnevia.indexing.impl;

import com.solnevia.impl.DataGroups;
import com.solnevia.impl.ObjectivityEdge;
import com.solnevia.impl.ObjectivityVertex;
import com.objy.as.app.d_Class;
import com.objy.as.app.d_Module;
import com.objy.db.app.Session;
import com.objy.db.app.ooContObj;
import com.objy.db.app.ooDBObj;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class GraphIndexImpl
{
    public static void addIndex(String className, String fieldName, String groupName, ooContObj cont)
    {
        // recordName identifies the index across all containers. indexName appends the container's
        // store string, so each container holds its own copy.
        String recordName = GraphIndexRecord.generateGraphRecordIndexName(className, fieldName, groupName);
        String indexName = GraphIndexRecord.getIndexNameForContainer(className, fieldName, groupName,
                cont.getOid().getStoreString());

        // If the index already exists
        if (cont.hasIndex(indexName))
        {
            // If it is consistent then ignore
            if (cont.indexConsistent(indexName)) 
                return;

            // An inconsistent index is dropped and rebuilt from scratch rather than repaired in
            // place.
            cont.dropIndex(indexName);
        }

        cont.addIndex(indexName, className, fieldName);

        // A tracking record is created only the first time a class, field and group combination is
        // indexed. Later calls for other containers find the existing record.
        if (IndexAdmin.getGraphIndexTrackerByName(recordName) == null)
        {
            GraphIndexRecord graphTracker = new GraphIndexRecord(recordName, className, fieldName, groupName);
            // register the new tracker
            IndexAdmin.newTrackingObject(graphTracker);
        }
    }

    public static ooContObj getIndexManagmentContainer() { return IndexAdmin.getGraphIndexTrackingContainer();}

    /**
     * Collects the names of tracking records whose groupName equals containerName. Any exception
     * gives an empty set.
     */
    public static Set<String> getGraphIndexNames(String containerName)
    {
        try
        {
            ooDBObj db = Session.getCurrent().getFD().lookupDB("IndexDatabase");
            ooContObj container = db.lookupContainer("GraphIndexTrackingContainer");
            Iterator itr = container.scan(GraphIndexRecord.class.getName(), "groupName==\"" + containerName + "\"");
            Set<String> indexNames = new HashSet<String>();
            while(itr.hasNext())
            {
                GraphIndexRecord gir = (GraphIndexRecord) itr.next();
                indexNames.add(gir.getIndexName());
            }
            return indexNames;
        }
        catch(Exception e)
        {
            // ignore
        }
        return new HashSet<String>();
    }

    public static void addIndexesToNewContainer(ooContObj container,Set<String> indexDescriptors)
    {
        for(String desc : indexDescriptors)
        {
            // Each descriptor is a record name of the form "className fieldName groupName". For
            // example, "Person age grp" splits into three parts, so no part may contain a space.
            String[] desParts = desc.split(" ");
            String className = desParts[0];
            String fieldName = desParts[1];

            container.addIndex(GraphIndexRecord.getIndexNameForContainer(className,fieldName,desParts[2],
                    container.getOid().getStoreString()),className,fieldName);
        }
    }

    public static String getGroupName(String className)
    {
        d_Class dclass = d_Module.top_level().resolve_class(className);

        // The vertex check comes first, so a class with both base classes goes into the vertex
        // group.
        if (dclass.has_base_class(ObjectivityVertex.class.getName()))
            return DataGroups.VERTEX;

        if (dclass.has_base_class(ObjectivityEdge.class.getName()))
            return DataGroups.EDGE;

        return DataGroups.DEFAULT;
    }
}
