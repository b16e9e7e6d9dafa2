/*
 * Holds the graph database given at construction and returns it unchanged to plugins.
 */
package com.solnevia.impl.plugins;

import com.solnevia.GraphDatabase;
import com.solnevia.plugins.PluginContext;

public class PluginContextImpl implements PluginContext {

	private GraphDatabase graph; 

	public PluginContextImpl(GraphDatabase graph) {
		this.graph = graph;
	}

	@Override
	public GraphDatabase getGraphDatabase() {
		return this.graph;
	}
}
