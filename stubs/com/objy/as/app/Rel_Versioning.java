// Stand-in for the host object-database API: what versioning an object does to a proposed relationship.
package com.objy.as.app;

public enum Rel_Versioning
{
    COPY,
    DELETE
}
