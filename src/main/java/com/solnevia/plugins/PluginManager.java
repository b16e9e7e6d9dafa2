package com.solnevia.plugins;

import java.util.Set;

/**
 * For a particular class of Bundle, defines an interface of management that
 * would be performed on the plugins.
 * 
 * @param <T> The Bundle subclass to be supported by this manager.
 */
public interface PluginManager<T extends PluginBundle> {
    /**
     * Obtains the labels to all visible plugins in this manager.
     * 
     * @return A {@link Set} of names that are visible with this
     * manager.
     */
    Set<String> getPluginNames();
    
    /**
     * Instantiates a Bundle object with the components found for this
     * plugin.
     * 
     * @param pluginName name of the plugin to be instantiated.
     * @return An instance of the plugin.
     * @throws PluginException Exception that occurs during problems
     * associated with the plugin.
     */
    T getBundle(String pluginName) throws PluginException;
    
    /**
     * Imports a particular plugin.
     * 
     * @param pluginName The name of the plugin to import.
     * @throws PluginException If any errors occurred during the import
     * of the plugin.
     * 
     * @return {@code true} if importing was a success, and {@code false}
     * otherwise.
     */
    boolean importPlugin(String pluginName, boolean shouldShowStyle) throws PluginException;
}
