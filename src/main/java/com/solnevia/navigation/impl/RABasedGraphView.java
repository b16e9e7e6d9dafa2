/*
 * Lets subclasses expose their view as a native GraphView.
 */
package com.solnevia.navigation.impl;

import com.objy.ra.GraphView;

public abstract class RABasedGraphView {
	protected abstract GraphView getRAView();
}
