package com.solnevia.navigation.policies;

import com.solnevia.policies.impl.PersistablePolicy;

/**
 * Specifies that IGraphNavigation operations for the graph should only use the 
 * Java-only methods available.
 */
public class UseJavaOnlyNavigator extends com.solnevia.navigation.policies.NavigationPolicy
{
	/**
	 * Unlike the other navigation policies here, this one does not implement RABasedPolicy, so it
	 * supplies no getRAPolicy.
	 */
	@Override
	protected String getKey() {
		return "JavaOnlyNavigator";
	}

	@Override
	protected String getData() {
		// Having the policy present is the whole setting, so the data is null.
		return null;
	}

	@Override
	protected PersistablePolicy fromData(String policyString)
	{
		return new UseJavaOnlyNavigator();
	}
}
