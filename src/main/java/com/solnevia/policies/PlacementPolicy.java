package com.solnevia.policies;

/**
 * Delineates all policies that are used when creating a placement for any operation that stores
 * data.
 */
public abstract class PlacementPolicy extends DataPolicy
{
}
