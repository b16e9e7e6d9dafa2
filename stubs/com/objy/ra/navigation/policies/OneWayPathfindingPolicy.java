// Stand-in for the host object-database API: a navigation policy that selects the one-way pathfinding algorithm.
package com.objy.ra.navigation.policies;

public class OneWayPathfindingPolicy extends NavigationPolicy
{
}
