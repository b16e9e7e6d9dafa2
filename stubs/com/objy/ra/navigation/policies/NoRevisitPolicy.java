// Stand-in for the host object-database API: a navigation policy that visits no object more than once.
package com.objy.ra.navigation.policies;

public class NoRevisitPolicy extends NavigationPolicy
{
}
