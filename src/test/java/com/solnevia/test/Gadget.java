package com.solnevia.test;

import com.solnevia.BaseVertex;

/** Shares its simple name with upgrade.Gadget, so a path pattern cannot name either by it. */
public class Gadget extends BaseVertex {
}
