package com.solnevia.policies;

import com.solnevia.policies.impl.PersistablePolicy;

/**
 * Attempt to pipeline task updates to optimize performance. This is typically
 * only beneficial for new graph creates.
 */
public class TaskPipeliningPolicy extends UpdatePolicy
{
	@Override
	protected String getKey()
	{
		return "TaskPipelining";
	}

	@Override
	protected String getData()
	{
		return null;
	}
	
	/**
	 * Has no settings: the data is ignored, and getData returns null.
	 */
	@Override
	protected PersistablePolicy fromData(String data)
	{
    	return new TaskPipeliningPolicy();
	}

}
