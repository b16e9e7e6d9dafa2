/*
 * Requests distributed execution of navigation operations through a policy with no parameters: it
 * persists under "DistributedNavigation" with null data, fromData returns a new instance whatever
 * its input, and it maps to a new RA-level distributed navigation policy.
 */
package com.solnevia.navigation.policies;

import com.solnevia.navigation.impl.RABasedPolicy;
import com.solnevia.policies.impl.PersistablePolicy;

/**
 * Specifies that IGraphNavigation operations for the graph should be performed in a distributed manner.  
 */
public class UseDistributedNavigation extends com.solnevia.navigation.policies.NavigationPolicy implements RABasedPolicy
{
	@Override
	protected String getKey() {
		return "DistributedNavigation";
	}

	@Override
	protected String getData() {
		return null;
	}

	@Override
	protected PersistablePolicy fromData(String policyString)
	{
		return new UseDistributedNavigation();
	}

	@Override
	public com.objy.ra.navigation.policies.NavigationPolicy getRAPolicy()
	{
		return new com.objy.ra.navigation.policies.UseDistributedNavigation();
	}

}
