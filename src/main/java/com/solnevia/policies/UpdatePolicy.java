package com.solnevia.policies;

/**
 * Delineates all policies that can be used with data manipulation operations.
 */
public abstract class UpdatePolicy extends DataPolicy
{
}
