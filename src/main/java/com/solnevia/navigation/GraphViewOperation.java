package com.solnevia.navigation;

/** 
 * This interface supplies operations for the GraphViews. These operations
 * can be filled with types and predicates to help organize the different
 * includes and excludes.
 */

public interface GraphViewOperation
{
	/**
	 * Says whether the type and predicate of this operation are to be followed or skipped during
	 * traversal.
	 */
	public static enum OperationType
	{
		INCLUDE, EXCLUDE
	};

	/**
	 * @return The type reference for this operation.
	 */
	public long getTypeId();

	/**
	 * @return The predicate name for this operation.
	 */
	public String getPredicate();

	/**
	 * @return The operation type enum.
	 */
	public OperationType getType();
}
