package com.solnevia.policies;

/**
 * Delineates all policies that provide security features.
 */
public abstract class SecurityPolicy extends DataPolicy
{
}
