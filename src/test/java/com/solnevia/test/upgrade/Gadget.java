package com.solnevia.test.upgrade;

import com.solnevia.BaseVertex;

/** The first version of a user class, with a subclass; ToolsTest compiles a second one that drops colour and adds size. */
public class Gadget extends BaseVertex {
    public String label;
    public String colour;

    public Gadget() {
    }

    public Gadget(String label) {
        this.label = label;
    }

    /** A subclass with a field of its own. */
    public static class Big extends Gadget {
        public int volume;

        public Big() {
        }

        public Big(String label) {
            super(label);
        }
    }
}
