/*
 * Selects the one-way pathfinding algorithm as a policy with no parameters: it persists under
 * "OneWayPathfinding" with null data, and fromData ignores its argument and returns a fresh
 * instance.
 */
package com.solnevia.navigation.policies;

import com.solnevia.navigation.impl.RABasedPolicy;
import com.solnevia.policies.impl.PersistablePolicy;

public class OneWayPathfindingPolicy extends PathfindingAlgorithmPolicy implements RABasedPolicy
{
	@Override
	protected String getKey() {
		return "OneWayPathfinding";
	}

	@Override
	protected PersistablePolicy fromData(String params) {
		return new OneWayPathfindingPolicy();
	}

	@Override
	protected String getData() {
		return null;
	}

	@Override
	public com.objy.ra.navigation.policies.NavigationPolicy getRAPolicy()
	{
		return new com.objy.ra.navigation.policies.OneWayPathfindingPolicy();
	}

}
