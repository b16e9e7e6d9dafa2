// Stand-in for the host object-database API: the order in which a navigation expands paths.
package com.objy.ra.navigation;

public enum Guide
{
    SIMPLE_BREADTH_FIRST,
    SIMPLE_DEPTH_FIRST
}
