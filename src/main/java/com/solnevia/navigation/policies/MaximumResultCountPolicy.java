package com.solnevia.navigation.policies;

import com.solnevia.navigation.impl.RABasedPolicy;
import com.solnevia.policies.impl.PersistablePolicy;

/**
 * Specifies the maximum number of results to return from a PathIterator.  This differs from 
 * MaximumBreadthPolicy by specifying the number of results, not the breadth depth that the search
 * should traverse.
 */
public class MaximumResultCountPolicy extends com.solnevia.navigation.policies.NavigationPolicy implements RABasedPolicy
{
	/**
	 * There is no initializer and no other constructor, so this field only ever holds the value
	 * the caller passed.
	 */
	private long _maxResultCount;

	/**
	 * Constructor
	 * @param maxResultCount Maximum number of results that should be returned during a search.
	 */
	public MaximumResultCountPolicy(long maxResultCount)
	{
		_maxResultCount = maxResultCount;
	}
	
	/**
	 * @return Maximum number of results that will be returned from a PathIterator
	 */
	public long getMaximumResultCount() { return _maxResultCount; }
	
	@Override
	public com.objy.ra.navigation.policies.NavigationPolicy getRAPolicy()
	{
		return new com.objy.ra.navigation.policies.MaximumResultCountPolicy(_maxResultCount);
	}

	@Override
	public String toString()
	{
		return "Max Result Count: "+Long.toString(_maxResultCount);
	}
	
	@Override
	protected String getKey() {
		return "MaxResultCount";
	}

	@Override
	protected String getData() {
		// The persisted form is the toString text, so that text must keep the "Max Result Count: "
		// prefix that fromData searches for.
		return toString();
	}

	@Override
	protected PersistablePolicy fromData(String policyString)
	{
		// For example, "Max Result Count: 25" parses to 25. A non-numeric tail makes parseLong
		// throw NumberFormatException.
		String countStr = policyString.substring(policyString.indexOf("Max Result Count: ")+"Max Result Count: ".length());
		return new MaximumResultCountPolicy(Long.parseLong(countStr));
	}	
}
