package com.solnevia.navigation.impl;

import java.util.ArrayList;

import com.solnevia.navigation.Hop;
import com.solnevia.navigation.Path;

/**
 * A path kept as a list of hops, from the origin hop to the final hop.
 */
public class BasicPath extends ArrayList<Hop> implements Path {

	private static final long serialVersionUID = 1L;

	public BasicPath() {
		super();
	}

	public BasicPath(int capacity) {
		super(capacity);
	}

	@Override
	public Hop getFinalHop() {
		return isEmpty() ? null : get(size() - 1);
	}
}
