package com.solnevia.navigation.policies;

import com.solnevia.navigation.impl.RABasedPolicy;
import com.solnevia.policies.impl.PersistablePolicy;

/**
 * Specifies the maximum breadth for navigation operations.
 * By default, the value is equal to Long.MAX_VALUE.
 */
public class MaximumBreadthPolicy extends com.solnevia.navigation.policies.NavigationPolicy implements RABasedPolicy
{
	/**
	 * The only constructor always overwrites this initial value.
	 */
	private long _maxBreadth = Long.MAX_VALUE;
	
	/**
	 * Constructor
	 * @param maxBreadth Maximum breadth.  Must be >= 0
	 */
	public MaximumBreadthPolicy(long maxBreadth)
	{
		_maxBreadth = maxBreadth;
	}
	
	@Override
	public com.objy.ra.navigation.policies.NavigationPolicy getRAPolicy()
	{
		return new com.objy.ra.navigation.policies.MaximumBreadthPolicy(_maxBreadth);
	}

	/**
	 * @return Current maximum breadth setting
	 */
	public long getMaximumBreadth() { return _maxBreadth; }
	
	@Override
	public String toString()
	{
		return "Max Breadth: "+Long.toString(_maxBreadth);
	}

	@Override
	protected String getKey() {
		return "MaxBreadth";
	}

	@Override
	protected String getData() {
		// The persisted form is the toString text, so that text must keep the "Max Breadth: "
		// prefix.
		return toString();
	}

	@Override
	protected PersistablePolicy fromData(String policyString)
	{
		// For example, "Max Breadth: 1000" parses to 1000. Any text after the number makes
		// parseLong throw.
		String maxStr = policyString.substring(policyString.indexOf("Max Breadth: ")+"Max Breadth: ".length());
		return new MaximumBreadthPolicy(Long.parseLong(maxStr));
	}
}
