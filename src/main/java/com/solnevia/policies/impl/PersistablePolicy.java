package com.solnevia.policies.impl;

/**
 * Defines a policy that can be persisted as a key and a data string.
 */
public abstract class PersistablePolicy
{
    /**
     * The key chooses the registered prototype in PersistentPolicyFactory.
     */
    protected abstract String getKey();
    
    protected abstract PersistablePolicy fromData(String data);
    
    protected abstract String getData();
}
