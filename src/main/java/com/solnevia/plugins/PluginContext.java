package com.solnevia.plugins;

import com.solnevia.GraphDatabase;

/**
 * A Context defines some essential representation towards functional
 * variations towards plugins, such as which database to connect to.
 * 
 */
public interface PluginContext {
    
    /**
     * Obtains the instance of the database to be used to access the plugins.
     * 
     * @return An instance of the database to be used as a plugin context.
     */
    GraphDatabase getGraphDatabase();
}
