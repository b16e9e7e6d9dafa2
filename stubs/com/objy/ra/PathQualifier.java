// Stand-in for the host object-database API: the base of the tests a navigation applies to paths.
package com.objy.ra;

public class PathQualifier
{
}
