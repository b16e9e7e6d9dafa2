/*
 * Marker policy with no data, so its persisted form is only the key, and fromData ignores its
 * argument and returns a fresh instance.
 */
package com.solnevia.policies;

import com.solnevia.policies.impl.PersistablePolicy;

/**
 * Policy that requests preloading the cache for handles.
 */
public class PreloadCacheForHandlesPolicy extends DataPolicy
{
    @Override
    protected String getKey()
    {
        return "PreloadCacheForHandles";
    }

    @Override
    protected PersistablePolicy fromData(String data)
    {
        return new PreloadCacheForHandlesPolicy();
    }

    @Override
    protected String getData()
    {
        return null;
    }

}
