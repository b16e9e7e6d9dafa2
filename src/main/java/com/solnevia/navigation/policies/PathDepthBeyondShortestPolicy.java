package com.solnevia.navigation.policies;

import com.solnevia.navigation.impl.RABasedPolicy;
import com.solnevia.policies.impl.PersistablePolicy;

/**
 * Specifies the amount of exploration that is allowed to take place beyond the minimum path depth that is found.
 * By default the maximum depth beyond shortest path is equal to Long.MAX_VALUE.
 */
public class PathDepthBeyondShortestPolicy extends com.solnevia.navigation.policies.NavigationPolicy implements RABasedPolicy
{
	/**
	 * The only constructor always overwrites this initial value.
	 */
	private long _maxDepthBeyondShortest = Long.MAX_VALUE;
	
	/**
	 * Constructor
	 * @param maxDepthBeyondShortest The maximum number of levels of search to perform beyond the minimum
	 * path depth length that is found.
	 */
	public PathDepthBeyondShortestPolicy(long maxDepthBeyondShortest)
	{
		_maxDepthBeyondShortest = maxDepthBeyondShortest;
	}
	
	@Override
	public com.objy.ra.navigation.policies.NavigationPolicy getRAPolicy()
	{
		return new com.objy.ra.navigation.policies.PathDepthBeyondShortestPolicy(_maxDepthBeyondShortest);
	}

	/**
	 * @return Maximum extra depth of path to search beyond minimum path length
	 */
	public long getMaximumPathDepthBeyondShortest() { return _maxDepthBeyondShortest; }

	@Override
	public String toString()
	{
		return "Max Depth Beyond Shortest: "+Long.toString(_maxDepthBeyondShortest);
	}
	
	@Override
	protected String getKey() {
		return "PathDepthBeyondShortest";
	}

	@Override
	protected String getData() {
		// The persisted form is the toString text, so that text must keep the "Max Depth Beyond
		// Shortest: " prefix.
		return toString();
	}

	@Override
	protected PersistablePolicy fromData(String policyString)
	{
		// For example, "Max Depth Beyond Shortest: 2" parses to 2. If the shortest path found has
		// depth 3, that allows exploring down to depth 5. A non-numeric tail throws.
		String maxStr = policyString.substring(policyString.indexOf("Max Depth Beyond Shortest: ")+"Max Depth Beyond Shortest: ".length());
		return new PathDepthBeyondShortestPolicy(Long.parseLong(maxStr));
	}	
}
