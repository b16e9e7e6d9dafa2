/*
 * Holds the per-task state a placement worker hands to tasks: the session, a native binding built
 * from it, the target finder, a key-value map of group data, and profile statistics. The
 * edge-pipelining toggle swaps the worker's policy chain between the edge-plus-task chain and the
 * task-only chain, using a flag so that repeated calls don't set the same policies again.
 * initializePipelineStatistics must run before any report, statistics or clear-statistics call,
 * since the statistics object is created only there.
 */
package com.solnevia.impl.plugins.pbp.tasking;

import com.solnevia.BaseVertex;
import com.solnevia.Edge;
import com.solnevia.GraphDatabase;
import com.solnevia.Vertex;
import com.solnevia.impl.plugins.PlacementWorker;
import com.solnevia.impl.plugins.pbp.TargetFinderImpl;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineHandle;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineProfileConfiguration;
import com.solnevia.impl.plugins.pbp.pipelining.tasks.TaskProfileStatistics;
import com.solnevia.policies.EdgePipeliningPolicy;
import com.solnevia.policies.PolicyChain;
import com.solnevia.policies.TaskPipeliningPolicy;
import com.solnevia.policies.UpdatePolicy;
import com.solnevia.tasking.TargetFinder;
import com.solnevia.tasking.TaskContext;
import com.objy.db.app.Session;
import com.objy.pm.IGBinding;

import java.util.Arrays;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PBPTaskContext implements TaskContext {
	private Logger _logger = LoggerFactory.getLogger(TaskContext.class);
	Session _session = null;
	IGBinding _binding = null;
	TargetFinderImpl _targetFinder = null;
	PlacementWorker _placementWorker = null;
	GraphDatabase _graph = null;
	HashMap<String, Object> _groupData = new HashMap<String, Object>();
	/**
	 * Starts true, so resetPipeliningForEdges does nothing until disablePipeliningForEdges has run
	 * once.
	 */
	boolean _pipeliningForEdgesEnabled = true;
	private TaskProfileStatistics _profileStatistics;
	private boolean _highFrequency;

	/**
	 * Edge pipelining comes first in the chain, then task pipelining; DEFAULT_POLICY keeps only
	 * the task policy.
	 */
	static final PolicyChain PIPELINING_POLICY = new PolicyChain(Arrays.<UpdatePolicy>asList(new EdgePipeliningPolicy(), new TaskPipeliningPolicy()));
	static final PolicyChain DEFAULT_POLICY = new PolicyChain(new TaskPipeliningPolicy());

	public PBPTaskContext(Session session, GraphDatabase graph, TargetFinderImpl taskleton, PlacementWorker placementWorker) {
		_graph = graph;
		_session = session;
		// With a null session no binding is made, and getNativeBinding then returns null.
		if (_session != null) {
			_binding = new IGBinding(_session);
		}
		_targetFinder = taskleton;
		_placementWorker = placementWorker;
	}

	@Override
	public void addToFilter(Class<? extends BaseVertex> type, String propertyName, Object value) {
		_targetFinder.addToFilter(type, propertyName, value);
	}

	/**
	 * The worker's policies are changed only when the flag shows edges are off, so calling this
	 * twice costs nothing.
	 */
	public void resetPipeliningForEdges() {
		if (!isPipeliningForEdgesEnabled()) {
			_placementWorker.setPolicies(PIPELINING_POLICY);
			_pipeliningForEdgesEnabled = true;
		}
	}

	private boolean isPipeliningForEdgesEnabled() {
		return _pipeliningForEdgesEnabled;
	}

	@Override
	public void disablePipeliningForEdges() {
		if (isPipeliningForEdgesEnabled()) {
			_placementWorker.setPolicies(DEFAULT_POLICY);
			_pipeliningForEdgesEnabled = false;
		}
	}

	public PlacementWorker getPlacementWorker() {
		return _placementWorker;
	}

	public Session getSession() {
		return _session;
	}

	public IGBinding getNativeBinding() {
		return _binding;
	}

	@Override
	public GraphDatabase getGraphDatabase() {
		return _graph;
	}

	@Override
	public Object getTaskGroupData(String key) {
		return _groupData.get(key);
	}

	@Override
	public Object setTaskGroupData(String key, Object data) {
		// Returns the value that was stored under the key before, or null if there was none.
		return _groupData.put(key, data);
	}

	/**
	 * The group data and the finder's state are cleared together, so the next task group starts
	 * empty.
	 */
	public void clearTaskGroupData() {
		_groupData.clear();
		_targetFinder.clear();
	}

	public void initializePipelineStatistics(PipelineProfileConfiguration config) {
		_profileStatistics = new TaskProfileStatistics(config.isHighGranularity());
		_highFrequency = config.isHighFrequency();
	}

	/**
	 * High frequency profiles every call; otherwise only a non-null handle with zero containers is
	 * profiled, so a handle with 3 containers returns false.
	 */
	public boolean shouldProfile(PipelineHandle handle) {
		return _highFrequency || (handle != null && handle.getContainerCount() == 0);
	}

	@Override
	public void report(ProcessState state, Vertex vertex) {
		switch(state) {
			case ADDED :
				_profileStatistics.addedVertex(vertex);
				break;
			case NAMED :
				_profileStatistics.namedVertex(vertex);
				break;
			case UPDATED :
				_profileStatistics.updatedVertex(vertex);
				break;
			// Any other state is not recorded.
			default :
		}
	}

	@Override
	public void report(ProcessState state, Edge edge) {
		switch (state) {
			case ADDED :
				_profileStatistics.addedEdge(edge);
				break;
			// Edges are never named, so this state is only logged and not counted.
			case NAMED :
				_logger.warn("This reported edge [{}] cannot be named.", edge);
				break;
			case UPDATED :
				_profileStatistics.updatedEdge(edge);
				break;
			default :
		}
	}

	public String getDatabaseProfileStatistics() {
		return _profileStatistics.toJson();
	}

	public String getTaskPerformanceStatistics() {
		return _targetFinder.statsToJson();
	}

	public void clearStatistics() {
		_profileStatistics.clear();
		_targetFinder.clearStatistics();
	}

	public TargetFinder getTargetFinder() {
		return _targetFinder;
	}
}
