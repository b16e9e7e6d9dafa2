/*
 * Holds per-session index state: a LuceneManager copied from a shared one, and a GraphSessionData
 * reference that a caller sets later.
 */
package com.solnevia.indexing.impl;

import com.solnevia.impl.GraphSessionData;
import com.objy.db.app.Session;

/**
 * The SessionIndexData class holds information for Lucene only now.
 */

public class SessionIndexData
{
	/**
	 * Null until setGraphSessionData is called.
	 */
	private GraphSessionData _graphSessionData = null;
	private LuceneManager _luceneManager = null;

	public SessionIndexData(Session session, LuceneManager luceneManager)
	{		
		// The copy gives this session its own transactions for the shared manager's paths; an
		// unconfigured source yields an unconfigured copy.
		setLuceneManager(new LuceneManager(luceneManager));
	}

	public void setLuceneManager(LuceneManager luceneManager)
	{
		this._luceneManager = luceneManager;
	}

	public LuceneManager getLuceneManager()
	{
		return this._luceneManager;
	}

	public GraphSessionData getGraphSessionData()
	{
		return this._graphSessionData;
	}

	public void setGraphSessionData(GraphSessionData graphSessionData)
	{
		this._graphSessionData = graphSessionData;
	}
}
