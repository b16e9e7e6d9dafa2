/*
 * Abstract base grouping pathfinding-algorithm policies; it adds no members.
 */
package com.solnevia.navigation.policies;

public abstract class PathfindingAlgorithmPolicy extends NavigationPolicy
{

}
