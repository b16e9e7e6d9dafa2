/*
 * Stores a PolicyChain as an ooObj holding one PersistentDataPolicy per policy, and rebuilds a
 * PolicyChain from those records through a PersistentPolicyFactory. PolicyChain.persist sizes the
 * array to the chain's size, persists this object, then calls init, so the array length matches
 * the map it is filled from.
 */
package com.solnevia.policies.impl;

import com.solnevia.policies.DataPolicy;
import com.solnevia.policies.PolicyChain;
import com.objy.db.app.PlacementConditions;
import com.objy.db.app.ooObj;

import java.util.Map;

public class PersistentPolicyChain extends ooObj
{
    private PersistentDataPolicy[] _policies;
    
    public PersistentPolicyChain(int size)
    {
        _policies = new PersistentDataPolicy[size];
    }
    
    public void init(Map<String,DataPolicy> policies)
    {
        markModified();
        int index = 0;
        // The placement conditions name this chain, and each record below is persisted with them.
        PlacementConditions placement = new PlacementConditions(null, this);
        for(Map.Entry<String, DataPolicy> entry : policies.entrySet())
        {
            PersistentDataPolicy data = 
                    new PersistentDataPolicy(entry.getValue().getKey(),entry.getValue().getData());
            data.persist(placement);
            _policies[index++] = data;
        }
    }
    
    public PolicyChain constructInstance(PersistentPolicyFactory factory)
    {
        fetch();
        PolicyChain results = new PolicyChain();
        for(PersistentDataPolicy policy : _policies)
        {
            PersistablePolicy instance = factory.getPolicyInstance(policy.getKey(), policy.getData());
            // Results that are not DataPolicy objects are dropped rather than added to the chain.
            if (instance instanceof DataPolicy)
            {
                results.addPolicy((DataPolicy)instance);
            }
        }
        return results;
    }
}
