/*
 * Bundles the objects that one database session works with (the session, the graph, the placement
 * worker, the name registry, the index data and the target finder) into a SessionData subclass, so
 * they can be reached through getters. All of these references are fixed at construction except
 * the transaction statistics, which start as a fresh instance and can be swapped for a new one
 * between transactions.
 */
package com.solnevia.impl;

import com.solnevia.GraphDatabase;
import com.solnevia.impl.plugins.PlacementWorker;
import com.solnevia.impl.statistics.TransactionStatistics;
import com.solnevia.indexing.impl.SessionIndexData;
import com.solnevia.tasking.TargetFinder;
import com.objy.db.app.Session;
import com.objy.db.app.SessionData;

public class GraphSessionData extends SessionData
{
	private Session _session = null;
	private GraphDatabase _graph = null;
	private PlacementWorker _placementWorker = null;
	private IGNames _namedObject = null;
	private TransactionStatistics _txStats = null;
	private SessionIndexData _indexData;
	private TargetFinder _targetManager;
	
	public GraphSessionData(Session session, GraphDatabase graph, PlacementWorker placementWorker, IGNames namedObject, SessionIndexData idxData, TargetFinder targetManager)
	{
		super();
		_session = session;
		_graph = graph;
		_placementWorker = placementWorker;
		_namedObject = namedObject;
		_txStats = new TransactionStatistics();
		_indexData = idxData;
		_targetManager = targetManager;
	}
	
	public GraphDatabase getGraph()
	{
		return _graph;
	}

	public PlacementWorker getPlacementWorker()
	{
		return _placementWorker;
	}
	
	public TargetFinder getTargetManager() {
		return _targetManager;
	}
	
	public IGNames getNamedObject()
	{
		return _namedObject;
	}

	public Session getSession() {
		return _session;
	}

	public SessionIndexData getSessionIndexData() {
		return _indexData;
	}

	public TransactionStatistics getTransactionStatistics() {
		return _txStats;
	}

	/**
	 * This replaces the counters rather than clearing them, so a caller still holding the instance
	 * from getTransactionStatistics keeps the old counts.
	 */
	public void resetTransactionStatistics() {
		_txStats = new TransactionStatistics();
	}
	
}
