package com.solnevia.navigation;

import com.solnevia.VertexHandle;

import java.util.List;

/**
 * A Guide chooses the order in which a Navigator visits its hops.
 */
public interface Guide
{

	/**
	 * A Guide is asked again for each path, so it may return a different strategy as the traversal
	 * goes on.
	 */
	public enum Strategy
	{
		BREADTH_FIRST, DEPTH_FIRST, ORDERED_BREADTH_FIRST, ORDERED_DEPTH_FIRST
	}

	/**
	 * Returns a {@link Strategy} which dictates how the navigator
	 * will iterate over its hops. Particular strategies complement particular
	 * qualifiers.
	 * 
	 * @param inStart	The start of the navigation query.
	 * @param inPath	The path thus far in the navigation query.
	 * @return Strategy A {@link Strategy} determining how to order hops for setting
	 * the next level of hops based on the current path.
	 */
	public Strategy getHopOrder(VertexHandle inStart, List<Hop> inPath);

	/**
	 * Keeps no state, so one shared instance serves every navigator.
	 */
	public static final Guide SIMPLE_BREADTH_FIRST = new Guide()
	{
		@Override
		public Strategy getHopOrder(VertexHandle inStart, List<Hop> inPath)
		{
			return Strategy.BREADTH_FIRST;
		}
	};

	public static final Guide SIMPLE_DEPTH_FIRST = new Guide()
	{
		@Override
		public Strategy getHopOrder(VertexHandle inStart, List<Hop> inPath)
		{
			return Strategy.DEPTH_FIRST;
		}
	};

	/**
	 * NONE is null, so a navigator given it has no Guide object to call.
	 */
	public static final Guide NONE = null;

}
