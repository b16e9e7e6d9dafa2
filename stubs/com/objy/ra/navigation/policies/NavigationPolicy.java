// Stand-in for the host object-database API: the base of the settings that limit or steer a navigation.
package com.objy.ra.navigation.policies;

public abstract class NavigationPolicy
{
}
