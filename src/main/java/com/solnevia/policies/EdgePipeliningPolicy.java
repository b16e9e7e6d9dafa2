package com.solnevia.policies;

import com.solnevia.policies.impl.PersistablePolicy;

/**
 * Attempt to pipeline edge updates to optimize performance. This is typically
 * only beneficial for new graph creates.
 */
public class EdgePipeliningPolicy extends UpdatePolicy
{
	@Override
	protected String getKey()
	{
		return "EdgePipelining";
	}
	
	/**
	 * Has no settings, so nothing is stored beside the key.
	 */
	@Override
	protected String getData()
	{
		return null;
	}
	
	/**
	 * The data is ignored; every stored instance rebuilds to a new, equal policy.
	 */
	@Override
	protected PersistablePolicy fromData(String data)
	{
    	return new EdgePipeliningPolicy();
	}

}
