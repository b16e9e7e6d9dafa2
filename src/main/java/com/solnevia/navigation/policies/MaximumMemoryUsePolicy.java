package com.solnevia.navigation.policies;

import com.solnevia.navigation.impl.RABasedPolicy;
import com.solnevia.policies.impl.PersistablePolicy;

/**
 * Specifies the maximum amount of memory that navigation operations can use.
 * By default, the setting is Long.MAX_VALUE
 */
public class MaximumMemoryUsePolicy extends com.solnevia.navigation.policies.NavigationPolicy implements RABasedPolicy
{
	/**
	 * The only constructor always overwrites this initial value.
	 */
	private long _maxMemory = Long.MAX_VALUE;
	
	/**
	 * Constructor
	 * @param maxMemory Maximum amount of memory (in bytes) for use with navigation operations.  Must be >= 0
	 */
	public MaximumMemoryUsePolicy(long maxMemory)
	{
		_maxMemory = maxMemory;
	}

	@Override
	public com.objy.ra.navigation.policies.NavigationPolicy getRAPolicy()
	{
		return new com.objy.ra.navigation.policies.MaximumMemoryUsePolicy(_maxMemory);
	}

	/**
	 * @return Maximum bytes of memory that can be consumed by navigation operations
	 */
	public long getMaximumMemory() { return _maxMemory; }

	@Override
	public String toString()
	{
		return "Max Memory: "+Long.toString(_maxMemory);
	}
	
	@Override
	protected String getKey() {
		return "MaxMemoryUse";
	}

	@Override
	protected String getData() {
		// The persisted form is the toString text, so that text must keep the "Max Memory: "
		// prefix.
		return toString();
	}

	@Override
	protected PersistablePolicy fromData(String policyString)
	{
		// For example, "Max Memory: 1048576" parses back to 1048576 bytes. A non-numeric tail
		// makes parseLong throw.
		String maxStr = policyString.substring(policyString.indexOf("Max Memory: ")+"Max Memory: ".length());
		return new MaximumMemoryUsePolicy(Long.parseLong(maxStr));
	}	
}
