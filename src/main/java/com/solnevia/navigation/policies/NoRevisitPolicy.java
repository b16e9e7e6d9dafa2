package com.solnevia.navigation.policies;

import com.solnevia.navigation.impl.RABasedPolicy;
import com.solnevia.policies.impl.PersistablePolicy;

/**
 * Specifies that during traversals / PathIterator executions, 
 * no Object should be visited more than once.
 */
public class NoRevisitPolicy extends com.solnevia.navigation.policies.NavigationPolicy implements RABasedPolicy
{
	/**
	 * Constructor
	 */
	public NoRevisitPolicy()
	{
	}
	
	@Override
	public com.objy.ra.navigation.policies.NavigationPolicy getRAPolicy()
	{
		return new com.objy.ra.navigation.policies.NoRevisitPolicy();
	}

	@Override
	protected String getKey() {
		return "NoRevisit";
	}

	@Override
	protected String getData() {
		// There are no parameters to persist. Having the policy present is the whole setting, so
		// the data is null.
		return null;
	}

	@Override
	protected PersistablePolicy fromData(String policyString)
	{
		// Ignores policyString, since every instance is the same.
		return new NoRevisitPolicy();
	}
}
