// Stand-in for the host object-database API: the access level of a proposed schema member.
package com.objy.as.app;

public enum d_Access_Kind
{
    d_PUBLIC,
    d_PROTECTED,
    d_PRIVATE
}
