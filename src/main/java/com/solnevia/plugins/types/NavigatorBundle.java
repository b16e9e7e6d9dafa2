/*
 * Declares a plugin bundle that supplies navigation settings without a context argument: path and
 * result qualifiers, a guide, a graph view and a policy chain.
 */
package com.solnevia.plugins.types;

import com.solnevia.navigation.GraphView;
import com.solnevia.navigation.Guide;
import com.solnevia.navigation.Qualifier;
import com.solnevia.plugins.PluginBundle;
import com.solnevia.policies.PolicyChain;

public interface NavigatorBundle extends PluginBundle
{
    public Qualifier getPathQualifier();
    
    public Qualifier getResultQualifier();
    
    public Guide getGuide();
    
    public GraphView getGraphView();
    
    public PolicyChain getPolicies();
}
