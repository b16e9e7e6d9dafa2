// Stand-in for the host object-database API: what copying an object does to a proposed relationship.
package com.objy.as.app;

public enum Rel_Copy
{
    COPY,
    DELETE
}
