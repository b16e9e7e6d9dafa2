/*
 * Edge type carrying an int since, set through the constructor or left at 0.
 */
package com.solnevia.test;

import com.solnevia.BaseEdge;

public class Knows extends BaseEdge {
    public int since;

    public Knows() {
    }

    public Knows(int since) {
        this.since = since;
    }
}
