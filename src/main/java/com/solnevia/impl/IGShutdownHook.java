package com.solnevia.impl;

import com.objy.db.app.ShutdownListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This shutdown hook class is used to silently shutdown an opened IG database that wasn't properly closed.
 * It does not ensure that all sessions are properly committed.
 *
 */
public class IGShutdownHook extends ShutdownListener
{
	private final static Logger logger = LoggerFactory.getLogger(IGShutdownHook.class);
	private SolneVia _graphInstance = null;
	
	public IGShutdownHook(SolneVia g)
	{
		super();
		_graphInstance = g;
		logger.debug("IG Shutdown Hook installing...");
	}
	
	/**
	 * Any exception from close is only logged, so shutdown carries on. Uncommitted session work is
	 * not handled here.
	 */
	public void beforeObjyShutdown()
	{
		// shutdown the IG instance cleanly in case it's still opened
		logger.debug("Shutting IG instance down on close");
		try
		{
			_graphInstance.close();
		}
		catch( Exception e )
		{
			logger.warn("Connection close() exception during ungraceful shutdown : {}", e.getMessage());
		}
		logger.debug("IG Shutdown completed...");
	}
}
