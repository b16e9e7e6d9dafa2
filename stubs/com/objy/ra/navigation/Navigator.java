// Stand-in for the host object-database API: a running navigation, as passed to its result handler.
package com.objy.ra.navigation;

public interface Navigator
{
}
