package com.solnevia.policies;

import com.solnevia.policies.impl.PersistablePolicy;

/**
 * Delineates all policies that can be used with data types.
 */
public abstract class DataPolicy extends PersistablePolicy
{
    /**
     * Only subclasses construct this; they supply the key, data and fromData.
     */
    protected DataPolicy()
    {
    }
}
