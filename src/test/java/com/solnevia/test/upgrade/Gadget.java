package com.solnevia.test.upgrade;

import com.solnevia.BaseVertex;

/** The first version of a user class; ToolsTest compiles a second one with a new field. */
public class Gadget extends BaseVertex {
    public String label;

    public Gadget() {
    }

    public Gadget(String label) {
        this.label = label;
    }
}
