// Stand-in for the host object-database API: a navigation policy that has the navigation use the graph model.
package com.objy.ra.navigation.policies;

public class UseIGModelPolicy extends NavigationPolicy
{
}
