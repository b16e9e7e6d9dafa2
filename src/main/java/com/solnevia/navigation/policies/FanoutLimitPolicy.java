package com.solnevia.navigation.policies;

import com.solnevia.navigation.impl.RABasedPolicy;
import com.solnevia.policies.impl.PersistablePolicy;

/**
 * Specifies the maximum number of edges to be traversed from an object.  By default
 * the value is equal to Long.MAX_VALUE.
 */
public class FanoutLimitPolicy extends com.solnevia.navigation.policies.NavigationPolicy implements RABasedPolicy
{
	/**
	 * The only constructor always overwrites this initial value.
	 */
	private long _fanoutLimit = Long.MAX_VALUE;
	
	/**
	 * Constructor
	 * @param limit Maximum number of edges to traverse from an object.  Must be >= 0
	 */
	public FanoutLimitPolicy(long limit)
	{
		_fanoutLimit = limit;
	}
	
	/**
	 * @return Current fanout limit setting
	 */
	public long getFanoutLimit() { return _fanoutLimit; }

	@Override
	public com.objy.ra.navigation.policies.NavigationPolicy getRAPolicy()
	{
		return new com.objy.ra.navigation.policies.FanoutLimitPolicy(_fanoutLimit);
	}
	
	@Override
	public String toString()
	{
		return "Fanout Limit: "+Long.toString(_fanoutLimit);
	}

	@Override
	protected String getKey() {
		return "FanoutLimit";
	}

	@Override
	protected String getData() {
		// The persisted form is the toString text, so that text must keep the prefix that fromData
		// looks for.
		return toString();
	}

	@Override
	protected PersistablePolicy fromData(String policyString)
	{
		// For example, "Fanout Limit: 500" parses to 500. A non-numeric tail throws
		// NumberFormatException.
		String limitStr = policyString.substring(policyString.indexOf("Fanout Limit: ")+"Fanout Limit: ".length());
		return new FanoutLimitPolicy(Long.parseLong(limitStr));
	}
}
