/*
 * Stored ooObj record holding one policy's key and data string, as written by
 * PersistentPolicyChain.init.
 */
package com.solnevia.policies.impl;

import com.objy.db.app.ooObj;

/**
 * Stores a single policy in data string format.
 */
public class PersistentDataPolicy extends ooObj
{
    private String _key;
    private String _data;
    
    public PersistentDataPolicy(String key, String data)
    {
        _key = key;
        _data = data;
    }
    
    public String getKey()
    {
        // Each getter calls fetch() before reading its field.
        fetch();
        return _key;
    }

    public String getData()
    {
        fetch();
        return _data;
    }
}
