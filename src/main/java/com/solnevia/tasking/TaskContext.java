package com.solnevia.tasking;

import com.solnevia.BaseVertex;
import com.solnevia.Edge;
import com.solnevia.GraphDatabase;
import com.solnevia.Vertex;

/**
 * This interface provides several useful capabilities to tasks and reduces the need for tight integration with the
 * {@link GraphDatabase} interface.  These useful capabilities are centered around reporting actions taken during the
 * {@link PipelineTask#process(TaskContext)} cycle.
 */
public interface TaskContext {

	/**
	 * ADDED covers both additions and removals, UPDATED covers any change, and NAMED covers naming
	 * a vertex or weighting an edge. The caller picks the tag that is passed to report.
	 * setTaskGroupData returns the previous value if one exists and otherwise the given value; for
	 * example, a first set of "count" to 5 returns 5. It returns null if the cache cannot store
	 * data. A null result therefore means the data was not stored, not that it was absent. Changes
	 * made directly through getGraphDatabase raise events that can publish further tasks and loop.
	 * Reporting through this interface keeps changes in the listener path instead.
	 */
	public static enum ProcessState {
		/**
		 * Use this tag if the target was added or removed from the graph.
		 */
		ADDED,

		/**
		 * Use this tag if the target was updated in some manner.
		 */
		UPDATED,

		/**
		 * Use this tag if a vertex was named or an edge was weighted.
		 */
		NAMED
	};

	/**
	 * Get the graph database instance which can be used to perform operations.
	 * 
	 * <p><strong>Any operations taken directly through the {@link GraphDatabase} interface will create an event
	 * which will be non-deterministic and may publish a task that causes an infinite loop.  It is important to note
	 * that the user take care to ignore this event if possible or reap the task as soon as it is published in order
	 * to avoid the loop from indefinitely.</strong></p>
	 * 
	 * @return The underlying graph database instance.
	 */
	public GraphDatabase getGraphDatabase();

	/**
	 * This method is used to report action to the underlying configured {@link VertexEventListener#onProcessVertex(com.solnevia.Vertex, ProcessState, String)}}
	 * method(s) or the {@link EventListener#onVertexProcess(com.solnevia.Vertex, String)} method depending on the
	 * registry configuration used.  This report additionally configures the vertex registered under the broadcast topic.
	 * The reported action and vertex can then be processed (viewed, manipulated, etc) by an interested party.
	 * 
	 * @param state An action which just occurred.
	 * @param v The vertex that a reported action has been taken upon.
	 */
	public void report(ProcessState state, Vertex v);

	/**
	 * This method is used to report action to the underlying configured {@link EdgeEventListener#onProcessEdge(com.solnevia.Edge, ProcessState, String)}}
	 * method(s) or the {@link EventListener#onEdgeProcess(com.solnevia.Edge, String)} method depending on the
	 * registry configuration used.  This report additionally configures the edge registered under the broadcast topic.
	 * The reported action and edge can then be processed (viewed, manipulated, etc) by an interested party.
	 * 
	 * @param state An action which just occurred.
	 * @param e The edge that a reported action has been taken upon.
	 */
	public void report(ProcessState state, Edge e);

	/**
	 * Configure a vertex that was not fed in by a query but if found should be included in the current results.
	 * All filtering is always applied but instead of just using a query, a comparison mechanism is added.
	 * 
	 * @see {@link GraphDatabase#configureView(String, com.solnevia.Query)}
	 */
	public void addToFilter(Class<? extends BaseVertex> c, String primaryKey, Object primaryValue);

	/**
	 * Get data that has been shared between a group of tasks.  Any task can modify this data during the
	 * {@link PipelineTask#preProcess(TargetFinder, TaskContext)}} or {@link PipelineTask#process(TaskContext)}} method.
	 * 
	 * @param key - A non-empty, non-null key used to retrieve the group data.
	 * @return Object - The data found for this key across task processing.  Object will be null if nothing is found.
	 */
	public Object getTaskGroupData(String key);

	/**
	 * Set data to be shared between a group of tasks.  Any task can modify this data during the
	 * {@link PipelineTask#preProcess(TargetFinder, TaskContext)}} or {@link PipelineTask#process(TaskContext)}} method.
	 * 
	 * @param key - A non-empty, non-null key used to set the group data.
	 * @param value - An object to be associated with the key which is shared across tasks.
	 * @return Object - If there is previous data in the cache then this method returns the previous object, otherwise it
	 * will return the value argument.  If the underlying caching mechanism does not support setting the data then null
	 * is returned.
	 */
	public Object setTaskGroupData(String key, Object value);

	/**
	 * This method is used to disable pipelining for all edges in the current batch.  Using task pipelining with edge
	 * only tasks will cause performance degradation.  The system is unable to efficiently use optimizations like
	 * sorting and searching without first having an underlying vertex to operate upon.  This method alerts the
	 * infrastructure that no more edges need to be pipelined until a vertex is encountered.  Once the next pipelined
	 * vertex task is processed, the system will again enable pipelining until edge only tasks are encountered
	 * (temporary).
	 */
	public void disablePipeliningForEdges();
}
