/*
 * Maps persisted policy keys to prototype policies and turns a stored key and data string back
 * into a policy. registerPolicies must run before getPolicyInstance can restore anything, and only
 * once, since a second call hits the duplicate-key check. PersistentPolicyChain.constructInstance
 * calls getPolicyInstance for each stored record.
 */
package com.solnevia.policies.impl;

import com.solnevia.GraphRuntimeException;
import com.solnevia.impl.EdgeStorageOption;
import com.solnevia.navigation.policies.EdgeTraversalPolicy;
import com.solnevia.navigation.policies.FanoutLimitPolicy;
import com.solnevia.navigation.policies.MaximumBreadthPolicy;
import com.solnevia.navigation.policies.MaximumMemoryUsePolicy;
import com.solnevia.navigation.policies.MaximumPathDepthPolicy;
import com.solnevia.navigation.policies.MaximumResultCountPolicy;
import com.solnevia.navigation.policies.NoRevisitPolicy;
import com.solnevia.navigation.policies.OneWayPathfindingPolicy;
import com.solnevia.navigation.policies.PathDepthBeyondShortestPolicy;
import com.solnevia.navigation.policies.UseDistributedNavigation;
import com.solnevia.navigation.policies.UseJavaOnlyNavigator;
import com.solnevia.policies.EdgePipeliningPolicy;
import com.solnevia.policies.PlacementConditionsPolicy;
import com.solnevia.policies.PreloadCacheForHandlesPolicy;
import com.solnevia.policies.SessionLockInfoPolicy;
import com.solnevia.policies.TaskPipeliningPolicy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PersistentPolicyFactory
{
    /**
     * The synchronized wrapper serializes single get or put calls from several threads; each value
     * is a prototype used only for its fromData method.
     */
    private Map<String, PersistablePolicy> _registeredPolicies = Collections.synchronizedMap(new HashMap<String, PersistablePolicy>());
    
    public PersistablePolicy getPolicyInstance(String policyKey, String data)
    {
        // The prototype's fromData builds the result; for key EdgeDetails and data "Edge Storage
        // Option: MULTI_VARRAY, PreCreate Edge Chunk" it returns an EdgeDetailsPolicy with
        // MULTI_VARRAY and pre-create set. An unregistered key makes get return null, and the call
        // then throws NullPointerException.
        return _registeredPolicies.get(policyKey).fromData(data);
    }
    
    public void registerPolicy(String policyKey, PersistablePolicy policy)
    {
        // A key can be registered once; a repeated key throws GraphRuntimeException and leaves the
        // first prototype in place.
        if (_registeredPolicies.containsKey(policyKey))
        {
            throw new GraphRuntimeException("Unable to register policy with key [" + policyKey + "] because it already exists.");
        }
        _registeredPolicies.put(policyKey, policy);
    }
    
    public void registerPolicies()
    {
        // Each prototype is registered under the key its own getKey returns, which is the same key
        // PersistentPolicyChain.init writes for that class.
        PersistablePolicy policy1 = new EdgePipeliningPolicy();
        registerPolicy(policy1.getKey(), policy1);
        
        // The String cast selects the purpose constructor, since the ooObj constructor throws on a
        // null element.
        PersistablePolicy policy2 = new PlacementConditionsPolicy((String)null);
        registerPolicy(policy2.getKey(), policy2);
        
        PersistablePolicy policy3 = new SessionLockInfoPolicy();
        registerPolicy(policy3.getKey(), policy3);
        
        PersistablePolicy policy4 = new PreloadCacheForHandlesPolicy();
        registerPolicy(policy4.getKey(), policy4);
        
        PersistablePolicy policy5 = new EdgeTraversalPolicy();
        registerPolicy(policy5.getKey(), policy5);
        
        PersistablePolicy policy6 = new FanoutLimitPolicy(Long.MAX_VALUE);
        registerPolicy(policy6.getKey(), policy6);
        
        PersistablePolicy policy7 = new MaximumBreadthPolicy(Long.MAX_VALUE);
        registerPolicy(policy7.getKey(), policy7);
        
        PersistablePolicy policy8 = new MaximumMemoryUsePolicy(Long.MAX_VALUE);
        registerPolicy(policy8.getKey(), policy8);
        
        PersistablePolicy policy9 = new MaximumPathDepthPolicy(10L);
        registerPolicy(policy9.getKey(), policy9);
        
        PersistablePolicy policy10 = new MaximumResultCountPolicy(Long.MAX_VALUE);
        registerPolicy(policy10.getKey(), policy10);
        
        PersistablePolicy policy11 = new NoRevisitPolicy();
        registerPolicy(policy11.getKey(), policy11);
         
        PersistablePolicy policy12 = new OneWayPathfindingPolicy();
        registerPolicy(policy12.getKey(), policy12);
        
        PersistablePolicy policy13 = new PathDepthBeyondShortestPolicy(Long.MAX_VALUE);
        registerPolicy(policy13.getKey(), policy13);
        
        PersistablePolicy policy14 = new UseDistributedNavigation();
        registerPolicy(policy14.getKey(), policy14);
        
        PersistablePolicy policy15 = new UseJavaOnlyNavigator();
        registerPolicy(policy15.getKey(), policy15);
        
        PersistablePolicy policy16 = new TaskPipeliningPolicy();
        registerPolicy(policy16.getKey(), policy16);
        
        // Seventeen prototypes are registered in all; restoring a stored record whose key is
        // absent here fails in getPolicyInstance.
        PersistablePolicy policy17 = new EdgeDetailsPolicy(EdgeStorageOption.MULTI_VARRAY);
        registerPolicy(policy17.getKey(), policy17);
    }
}
