package com.solnevia.plugins;

/**
 * A factory that instantiates {@link PluginManager}
 * instances.
 * 
 */
public interface PluginManagementFactory {
    
    /**
     * Constructs an instance of a PluginManager with type parameter
     * equivalent to the requested {@link PluginBundle} subclass.
     * 
     * @param bundleClass The class of this request.
     * 
     * @return A PluginManager that has been configured to support
     * bundles of this class.
     */
    <T extends PluginBundle> PluginManager<T> getManager(Class<T> bundleClass);
}
