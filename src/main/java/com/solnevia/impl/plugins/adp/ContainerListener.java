/*
 * Receives notice, by group name, before and after a new storage container is created.
 */
package com.solnevia.impl.plugins.adp;

public interface ContainerListener {

    public void prepareForNewContainer(String groupName);
    
    public void newContainerCreated(String groupName, StorageContainer storageContainer);
    
}
