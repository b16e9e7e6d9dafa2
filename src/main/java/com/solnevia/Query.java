package com.solnevia;

import java.sql.Date;
import java.util.Iterator;

/**
 * Interface for the primary Query implementation. A query allows for
 * querying data in a graph database based on predicates.
 * 
 * Once a query instance has been created it may be executed multiple
 * times. Each execution may be made distinct through predicate variable
 * management.
 */
public interface Query<T extends Element>
{
    /**
     * @return the predicate string used to define this query
     */
    String getPredicate();

    /**
     * @return the class name provided to further qualify the results
     * of this query
     */
    String getClassName();

    /**
     * Executes the query returning an iterator for the defined resulting 
     * vertex or edge results. The returned vertices or edges will match
     * all of the attributes defined in the query expression (and sub-classes
     * of the class name used to qualify the expression) provided in this 
     * query.
     * 
     * @return Iterator of Vertex or Edge instances that match this query
     */
    Iterator<T> execute();

    /**
     * Executes the query returning an iterator for the defined resulting 
     * vertex or edge results. The returned vertices or edges will match
     * all of the attributes defined in the query expression (and sub-classes
     * of the class name used to qualify the expression) provided in this 
     * query.
     * 
     * @param maxResults maximum number of results returned by this query
     * @return Iterator of Vertex or Edge instances that match this query
     */
    Iterator<T> execute(int maxResults);

    /**
     * Executes the query returning the number of matching results qualified
     * by this query.
     * 
     * @return the number of objects matching this query
     */
    int getCount();

    /**
     * Executes the query returning the number of matching results qualified
     * by this query.
     * 
     * @param maxResults maximum number of results returned by this query
     * @return the number of objects matching this query
     */
    int getCount(int maxResults);
    
    /**
     * Executes the query returning a single (if any) result
     * from the query.
     * 
     * @return result or null if there are no results matching this query.
     */
    T getSingleResult();

    /**
     * Close the resources used for query execution
     */
    void close();
    
    /**
     * Will return true if the query has been closed or false otherwise
     * 
     * @return whether or not this query has been closed
     */
    boolean isClosed();

    /**
     * Sets the value of a boolean variable in the predicate string.
     * 
     * @param varName to be set
     * @param value for the variable
     */
    void setBooleanVarValue(String varName, boolean value);
    

    /**
     * Sets the value of a string variable in the predicate string.
     * 
     * @param varName to be set
     * @param value for the variable
     */
    void setStringVarValue(String varName, String value);

    /**
     * Sets the value of an integer variable in the predicate string.
     * 
     * @param varName to be set
     * @param value for the variable
     */
    void setIntVarValue(String varName, long value);

    /**
     * Sets the value of a float variable in the predicate string.
     * 
     * @param varName to be set
     * @param value for the variable
     */
    void setFloatVarValue(String varName, float value);

    /**
     * Sets the value of a date variable in the predicate string.
     * 
     * @param varName to be set
     * @param value for the variable
     */
    void setDateVarValue(String varName, Date value);
}
