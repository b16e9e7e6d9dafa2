// Stand-in for the host object-database API: the base of the tests a navigation applies to paths.
package com.objy.ra;

/**
 * The base of the path tests. The navigation knows the kinds it evaluates (the application's
 * CustomQualifier, PredicateQualifier and ObjectIdQualifier); a plain PathQualifier accepts every path.
 */
public class PathQualifier
{
}
