// Stand-in for the host object-database API: a running navigation, as passed to its result handler.
package com.objy.ra.navigation;

public interface Navigator
{
    /** Ends the navigation; the traversal returns after the step in progress. */
    void stop();

    boolean isClosed();
}
