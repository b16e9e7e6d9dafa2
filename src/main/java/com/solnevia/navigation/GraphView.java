package com.solnevia.navigation;

import com.solnevia.Element;

/** 
 * A GraphView is an object which contains sets of information about a
 * specific type or class instance and the information which should be "included"
 * or "excluded" during a traversal upon said instance. For example, a GraphView
 * can be initialized to navigate along "baseTypeRef" but avoid all paths
 * with the predicate reference "author." 
 * Every GraphView object should know about its own description for
 * debugging and reference purposes.
 * It can be accessed from the Navigator.
 */

public interface GraphView
{

	/**
	 * Include any edge carrying a specific type. </p>
	 * 
	 * @param edgeType
	 * @return this same GraphView for further add actions.
	 */

	public GraphView includeClass(Class<? extends Element> edgeType);

	/**
	 * Include any edge carrying a specific type. </p>
	 * 
	 * @param edgeTypeId
	 * @return this same GraphView for further add actions.
	 */

	public GraphView includeClass(long edgeTypeId);

	/**
	 * Include any edge carrying a specific type but nor following paths with a given predicate. </p>
	 * 
	 * @param edgeType
	 * @param targetAttr
	 * @return this same GraphView for further add actions.
	 */
	public GraphView includeClass(Class<? extends Element> edgeType,
			String targetAttr);

	/**
	 * Include any edge carrying a specific type but not following any paths with a given predicate. </p>
	 * 
	 * @param edgeTypeId
	 * @param targetAttr
	 * @return this same GraphView for further add actions.
	 */
	public GraphView includeClass(long edgeTypeId, String targetAttr);
	
	/**
	 * Exclude any hop following a specific path. </p>
	 * Can be used in the case of cycles
	 * @param path - Slash (/) delimited containing predicate reference or type names.
	 * using "possessiveRef" two levels down, string would look like 
	 * "possessiveRef/possessiveRef" 
	 * @return this same GraphView for further add actions.
	 */
	public GraphView excludePath(String path);
	
	/**
	 * Exclude any hop following a specific path of type references
	 * relative to the depth of the query. </p>
	 * Can be used in the case of cycles.
	 * Paths are not fully specific and can affect different hops at same depth.
	 * 
	 * @param reference
	 * @param stopDepth
	 * @return this same GraphView for further add actions.
	 */
	public GraphView excludePath(String reference, int stopDepth);

	/**
	 * Exclude any edge carrying a specific type. </p>
	 * 
	 * @param edgeType
	 * @return this same GraphView for further add actions.
	 */

	public GraphView excludeClass(Class<? extends Element> edgeType);

	/**
	 * Exclude any edge carrying a specific type. </p>
	 * 
	 * @param edgeTypeId
	 * @return this same GraphView for further add actions.
	 */

	public GraphView excludeClass(long edgeTypeId);

	/**
	 * Exclude any edge carrying a specific type but include any
	 * paths with a given predicate. </p>
	 * 
	 * @param edgeType
	 * @param targetAttr
	 * @return this same GraphView for further add actions.
	 */
	public GraphView excludeClass(Class<? extends Element> edgeType,
			String targetAttr);

	/**
	 * Exclude any edge carrying a specific type but include any
	 * paths with a given predicate. </p>
	 * 
	 * @param edgeTypeId
	 * @param targetAttr
	 * @return this same GraphView for further add actions.
	 */
	public GraphView excludeClass(long edgeTypeId, String targetAttr);
	

	/**
	 * Close and discard all operations in this GraphView
	 * source and target settings. </p>
	 */
	public void close();

	/**
	 * Tells whether this GraphView is closed or not. </p>
	 * 
	 * @return true if closed, false if not.
	 */
	public boolean isClosed();

	/**
	 * Set a description field for debugging and reference purposes. </p>
	 * 
	 * @param description
	 */
	public void setDescription(String description);
	
	/**
	 * Get the description set for this GraphView. </p>
	 * 
	 * @return String description
	 */
	public String getDescription();

	/**
	 * Get the operations stored in the GraphView. </p>
	 * 
	 * @return array of GraphViewOperations
	 */
	public GraphViewOperation[] getOperations();

}
