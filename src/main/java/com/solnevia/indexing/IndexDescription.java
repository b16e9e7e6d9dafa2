package com.solnevia.indexing;

/**
 * Interface that describes attributes associated with a particular index.
 *
 */
public interface IndexDescription 
{
    /**
     * Get the name of the index. 
     * 
     * @return Index name.
     */
    public String getIndexName();
    
    /**
     * Get the name of the class for which the index is maintained.
     * 
     * @return Class name.
     */
    public String getIndexedClass();
    
    /**
     * Get an array of field names for which the index is maintained.
     * 
     * @return Array of field names with an indexed field name at each respective index.
     */
    public String[] getIndexedFields();

    /**
     * Indicates whether or not this index is unique.
     * 
     * @return <code>true</code> if the index is unique.  <code>false</code> if the index is non-unique.
     */
    public boolean isUnique();
    
    /**
     * Returns the placers in which the index exists as a primary.
     * 
     * @return A list of the placer names in which the index exists.
     */
    public String[] getObjectPlacers();
    
    /**
     * Determines whether this index is equal to another index.
     * 
     * @param obj The object to be tested for equality.
     * 
     * @return <code>true</code> if the index is equivalent.  <code>false</code> otherwise.
     */
    public boolean equals(Object obj);
}
