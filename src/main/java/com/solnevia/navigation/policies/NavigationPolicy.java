package com.solnevia.navigation.policies;

import com.solnevia.policies.DataPolicy;

/**
 * Represents a policy for use during IGraphNavigation operations.
 * Examples include maximum travel depth for path finding and which
 * kinds of edges should be traversed.
 */
public abstract class NavigationPolicy extends DataPolicy
{
}
