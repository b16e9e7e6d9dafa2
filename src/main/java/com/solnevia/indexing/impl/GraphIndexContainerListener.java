/*
 * Carries graph index names from the moment a container is about to be made to the moment it
 * exists. prepareForNewContainer must run first, using the same string that is later passed as the
 * container name, or newContainerCreated finds no entry.
 */
package com.solnevia.indexing.impl;

import com.solnevia.impl.plugins.adp.ContainerListener;
import com.solnevia.impl.plugins.adp.StorageContainer;

import java.util.HashMap;
import java.util.Set;

public class GraphIndexContainerListener implements ContainerListener
{
    private HashMap<String, Set<String>> _graphIndexDescriptors = new HashMap<String, Set<String>>();

    @Override
    public void prepareForNewContainer(String containerStore)
    {
        Set<String> indexes = GraphIndexImpl.getGraphIndexNames(containerStore);
        _graphIndexDescriptors.put(containerStore,indexes);
    }

    @Override
    public void newContainerCreated(String containerName, StorageContainer adpContainer)
    {
        GraphIndexImpl.addIndexesToNewContainer(
                adpContainer, _graphIndexDescriptors.get(containerName));
    }
}
