package com.solnevia;

/**
 * The Element interface defines any common operations that apply to
 * both edges and vertices in graph databases. The Element interface
 * gives access to operations for setting, getting, and iterating over
 * properties, as well as a common means to uniquely identify any labeled
 * type in a graph database.
 * 
 * @see Vertex
 * @see Edge
 */
public interface Element
{
    /**
     * @return the Id of this element
     */
    long getId();

    /**
     * Type IDs are a unique identifier for the concrete type of an edge or vertex
     * being represented as an Element (or ElementHandle).
     *
     * @return the type id of the element instance.
     */
    long getTypeId();

    /**
     * @param property the name of the element's property to be returned
     * @return the value of the named element's property
     */
    Object getProperty(String property);

    /**
     * @return an Iterable<> containing the names of any properties set upon
     * this element.
     */
    Iterable<String> getPropertyNames();

    /**
     * @return an Iterable<> containing the names of any properties set upon
     * this element in alphabetical order.
     */
    Iterable<String> getSortedPropertyNames();

    /**
     * @param prop the name of the element's property to be set
     * @param value being set
     */
    void setProperty(String prop, Object value);

    /**
     * @param prop to check for existence in this element
     * @return true if this element contains a property <code>prop</code> otherwise false
     */
    boolean hasProperty(String prop);

    /**
     * @param prop the name of the element's property to be removed
     */
    void removeProperty(String prop);
}
