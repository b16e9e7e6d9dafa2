/*
 * Persistent tracking record that adds a group name to an index record. It also defines the two
 * naming schemes used for graph indexes.
 */
package com.solnevia.indexing.impl;

public class GraphIndexRecord extends IndexRecord
{
    private String groupName;
    public GraphIndexRecord(String indexName, String className, String fieldName, String groupName)
    {
        super(indexName, className, fieldName);
        setGroupName(groupName);
    }

    public void setGroupName(String name)
    {
        markModified();
        this.groupName = name;
    }

    public String getGroupName()
    {
        fetch();
        return this.groupName;
    }

    public static String getIndexNameForContainer(String className,String field, String groupName, String oidString)
    {
        // Builds the container-specific name, which is the record name plus a space and the store
        // string. For example, Person, age, grp and store string S give "Person age grp S".
        return className + " " + field + " " + groupName + " " + oidString;
    }

    public static String generateGraphRecordIndexName(String className,String field, String groupName)
    {
        return className + " " + field + " " + groupName;
    }
}
