package com.solnevia.navigation.policies;

import com.solnevia.navigation.impl.RABasedPolicy;
import com.solnevia.policies.impl.PersistablePolicy;

/**
 * Specifies the maximum number of links to traverse when constructing a path.
 * By default, the value is equal to 10.
 * 
 */
public class MaximumPathDepthPolicy extends com.solnevia.navigation.policies.NavigationPolicy implements RABasedPolicy
{
	/**
	 * The only constructor always overwrites this initial value of 10.
	 */
	private long _maxDepth = 10;
	
	/**
	 * Constructor
	 * @param maxDepth Maximum depth to traverse when constructing a path.  Must be >= 0
	 */
	public MaximumPathDepthPolicy(long maxDepth)
	{
		_maxDepth = maxDepth;
	}
	
	@Override
	public com.objy.ra.navigation.policies.NavigationPolicy getRAPolicy()
	{
		return new com.objy.ra.navigation.policies.MaximumPathDepthPolicy(_maxDepth);
	}

	/**
	 * @return Maximum depth to traverse when constructing a path
	 */
	public long getMaximumDepth() { return _maxDepth; }


	@Override
	public String toString()
	{
		return "Max Depth: "+Long.toString(_maxDepth);
	}

	@Override
	protected String getKey() {
		return "MaxPathDepth";
	}

	@Override
	protected String getData() {
		// The persisted form is the toString text, so that text must keep the "Max Depth: "
		// prefix.
		return toString();
	}

	@Override
	protected PersistablePolicy fromData(String policyString)
	{
		// For example, "Max Depth: 10" parses to 10. Any text after the number makes parseLong
		// throw NumberFormatException.
		String depthStr = policyString.substring(policyString.indexOf("Max Depth: ")+"Max Depth: ".length());
		return new MaximumPathDepthPolicy(Long.parseLong(depthStr));
	}	
}
