package com.solnevia.indexing.impl;

import com.objy.db.util.ooTreeSetX;

/**
 * Class for storing Generic Index Record
 */
public class GenericIndexRecord extends IndexRecord {
    
    private ooTreeSetX treeSet;
    
    /**
     * @param idxName Name of index
     * @param className Name of class
     * @param attrName Name of attribute
     */
    public GenericIndexRecord(String idxName, String className, String attrName) {
        super(idxName, className, attrName);
    }
    
    /**
     * Initialize the tree set and cluster it
     * @param genericComparator comparator ordering the tree set
     */
    public void initialize(GenericComparator genericComparator) {
        // Marks the record modified before its persistent field is replaced.
        markModified();
        // The comparator fixes the set order that GenericIndexIterable's range scans depend on.
        treeSet = new ooTreeSetX(genericComparator, 0, false);
        cluster(treeSet);
    }
    
    /**
     * Get the treeset 
     * @return treeset
     */
    public ooTreeSetX getSet() {
        // Fetches persistent state so treeSet is loaded before it is returned.
        fetch();
        return treeSet;
    }
}
