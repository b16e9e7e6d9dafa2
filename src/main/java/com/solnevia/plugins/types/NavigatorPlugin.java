package com.solnevia.plugins.types;

import com.solnevia.navigation.GraphView;
import com.solnevia.navigation.Guide;
import com.solnevia.navigation.Qualifier;
import com.solnevia.plugins.PluginContext;
import com.solnevia.policies.PolicyChain;

/**
 * Defines all plugins for navigator objects. All methods and features for
 * the navigator configuration must be exposed through this API.
 */
public interface NavigatorPlugin extends Plugin
{
    /**
     * Returns the qualifier that is used to determine which nodes and edges from the navigation
     * algorithm should be included or excluded from the paths returned from the path search. This
     * qualifier is used during path expansion.
     * 
     * @param context Defines the current navigator context.
     * @return The path qualifier. (non-null)
     */
    public Qualifier getPathQualifier(PluginContext context);
    
    /**
     * Returns the qualifier that is used to determine which nodes and edges from the navigation
     * algorithm should be included or excluded from the paths returned from the path search. This
     * qualifier is used during result expansion.
     * 
     * @param context Defines the current navigator context.
     * @return The result qualifier. (non-null)
     */
    public Qualifier getResultQualifier(PluginContext context);
    
    /**
     * Returns the guide to use during the navigation process.
     * 
     * @param context Defines the current navigator context.
     * @return The guide to use. This can be null.
     */
    public Guide getGuide(PluginContext context);
    
    /**
     * Return the graph view that is used to limit the scope of the navigation. Only
     * nodes and edges that are part of the view will be returned from the navigation
     * engine.
     * 
     * @param context Defines the current navigator context.
     * @return The graph view, if it exists. (null if undefined)
     */
    public GraphView getGraphView(PluginContext context);
    
    /**
     * Defines any additional policies that should be applied to a navigation request.
     * 
     * @param context Defines the current navigator context.
     * @return The policy chain. This can be null.
     */
    public PolicyChain getPolicies(PluginContext context);
}
