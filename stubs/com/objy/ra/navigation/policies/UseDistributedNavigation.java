// Stand-in for the host object-database API: a navigation policy that runs the navigation in a distributed manner.
package com.objy.ra.navigation.policies;

public class UseDistributedNavigation extends NavigationPolicy
{
}
