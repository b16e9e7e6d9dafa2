package com.solnevia;

/**
 * Interface defining any common operations that can be performed
 * using both vertex and edge handles.
 */
public interface ElementHandle
{
    /** 
     * @return the Id of this handle
     */
    long getId();

    /**
     * @return the type Id of this handle
     */
    long getTypeId();
}
