// Stand-in for the host object-database API: whether locks and deletes propagate along a proposed relationship.
package com.objy.as.app;

public enum Rel_Propagation
{
    LOCK_NO_DELETE_NO
}
