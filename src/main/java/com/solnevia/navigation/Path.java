package com.solnevia.navigation;

import java.util.List;

/**
 * A Path represents the set of connections between Vertices a
 * NavigatorImpl has found. Essentially it is a list of Hops, which is an
 * object representing a Vertex any was reached on some NavigatorImpl in
 * a graph traversal.
 */
public interface Path extends List<Hop>
{
	/**
	 * 
	 * @return Returns the last hop in a Path
	 */
	public Hop getFinalHop();
}
