/*
 * Manages the placement stored in the graph database for pipelined workers. At setup it either
 * creates and configures a new PersistentPlacement or locates the one already stored, and both
 * paths build the TaskExecutor that every worker from createWorkerForSession shares. One of
 * configurePlacement or verifyExistingPlacement must run before workers are created or shutdown is
 * called, since until then the executor field is null. Upgrades between placement versions are
 * refused. Two static helpers read the stored placement by query: one deletes every container in
 * its database, and the other copies its connector pipelining settings into caller properties.
 */
package com.solnevia.impl.plugins.pwp;

import com.solnevia.ConfigurationException;
import com.solnevia.GraphDatabase;
import com.solnevia.StorageException;
import com.solnevia.impl.DataGroups;
import com.solnevia.impl.GraphProperties;
import com.solnevia.impl.plugins.PlacementBase;
import com.solnevia.impl.plugins.pwp.config.PWPConfig;
import com.solnevia.impl.plugins.pwp.persistent.PersistentGroup;
import com.solnevia.impl.plugins.pwp.persistent.PersistentPipelineSpecification;
import com.solnevia.impl.plugins.pwp.persistent.PersistentPlacement;
import com.solnevia.impl.plugins.pwp.tasking.TaskExecutor;
import com.objy.db.app.Iterator;
import com.objy.db.app.Session;
import com.objy.db.app.storage.ooContObj;
import com.objy.db.app.storage.ooDBObj;
import com.objy.db.internal.Query;

public class IntegratedPlacement extends PlacementBase<PWPWorker>
{
	private final static String PWP_PLACEMENT_VERSION = "1.0";
	private TaskExecutor _executor = null;

	public IntegratedPlacement()
	{
		super();
	}

	@Override
	protected void configurePlacement(GraphProperties properties) throws ConfigurationException
	{
		PWPConfig config = new PWPConfig(properties);
		PersistentPlacement placement = new PersistentPlacement();
		placement.persist();
		placement.initialize();
		config.configure(placement);
		// The executor is built only after config.configure returns, so a ConfigurationException
		// from configure leaves it unset.
		_executor = new TaskExecutor(properties);
	}

	@Override
	protected void upgradePlacementFrom(String fromVersion, String toVersion, GraphProperties properties)
		throws StorageException
	{
		// Every upgrade request fails; the message pairs the requested range as from:to with this
		// class name and its version as name:version.
		throw StorageException.PLACEMENT_UPGRADE_ERROR(
			fromVersion + ":" + toVersion, getClass().getName() + ":" + getVersion(), null);
	}

	@Override
	protected void verifyExistingPlacement(GraphProperties properties, boolean checkExisting)
		throws ConfigurationException
	{
		// When checkExisting is false the stored placement is not looked up at all, but the
		// executor is still created below.
		if(checkExisting) {
			PWPConfig config = new PWPConfig(properties);
			PersistentPlacement placement = null;
			Iterator it = null;
			try {
				// Only the first placement the query returns is used; an empty result raises
				// ConfigurationException, and the finally block closes the iterator on that path
				// too.
				it = new Query(PersistentPlacement.class.getName()).execute();
				if(!it.hasNext()) {
					throw new ConfigurationException("Unable to locate placement management object.");
				}
				placement = (PersistentPlacement) it.next();
			} finally {
				if(it != null && it.isOpen()) {
					it.close();
				}
			}
			config.update(placement);
		}
		_executor = new TaskExecutor(properties);
	}

	@Override
	protected PWPWorker createWorkerForSession(Session session, GraphDatabase gdb) throws StorageException
	{
		return new PWPWorker(session, _executor);
	}

	@Override
	protected String getVersion()
	{
		return PWP_PLACEMENT_VERSION;
	}

	@Override
	public void shutdown()
	{
		_executor.shutdown();
	}

	public static ooDBObj tearDownCurrentPlacement(GraphProperties props)
	{
		Iterator it = null;
		Iterator contIt = null;
		PersistentPlacement placement = null;
		try {
			it = new Query(PersistentPlacement.class.getName()).execute();
			// With no stored placement, nothing is deleted and null is returned.
			if(it.hasNext()) {
				placement = (PersistentPlacement) it.next();
			}
			// Closed as soon as the placement is read; the finally block checks isOpen so it is
			// not closed twice.
			it.close();
			if(placement == null) {
				return null;
			}
			// Every container the scan yields in the placement's database is deleted, and that
			// database is returned to the caller.
			ooDBObj ig = placement.getContainer().getDB();
			contIt = ig.scan(ooContObj.class.getName());
			ooContObj contObj = null;
			while(contIt.hasNext()) {
				contObj = (ooContObj) contIt.next();
				contObj.delete();
			}
			return ig;
		} finally {
			if(it != null && it.isOpen()) {
				it.close();
			}
			if(contIt != null && contIt.isOpen()) {
				contIt.close();
			}
		}
	}

	/**
	 * Fills only keys that are not already set, so values the caller supplied take precedence over
	 * the stored ones. Keys are put as GraphProperties.loadFromFile leaves them: lower case, without "ig.".
	 */
	public static void copyCurrentPlacementProperties(GraphProperties props)
	{
		Iterator it = null;
		PersistentGroup connectorGrp = null;
		PersistentPlacement placement = null;
		String key = null;
		try {
			it = new Query(PersistentPlacement.class.getName()).execute();
			if(it.hasNext()) {
				placement = (PersistentPlacement) it.next();
				// Nothing is copied when the placement has no groups; otherwise the CONNECTOR
				// group's pipeline specification supplies all four values.
				if(placement.getGroups().size() > 0) {
					connectorGrp = (PersistentGroup) placement.getGroups().lookupObj(DataGroups.CONNECTOR);
					PersistentPipelineSpecification pipelineSpec = connectorGrp.getPipelineSpecification();
					key = "pipelining.enablepipelining";
					if(props.getProperty(key) == null) {
						props.put(key, "" + pipelineSpec.isEnabled());
					}
					key = "pipelining.pipelinesperstoragelocation";
					if(props.getProperty(key) == null) {
						props.put(key, "" + pipelineSpec.getPipelineCount());
					}
					key = "pipelining.pipelinesizerange";
					if(props.getProperty(key) == null) {
						// Stored as low:high, so a low flush count of 10 and a high of 100 give
						// "10:100".
						props.put(key,
							"" + pipelineSpec.getLowFlushCount() + ":" + pipelineSpec.getHighFlushCount());
					}
					key = "pipelining.maxtimeinpipeline";
					if(props.getProperty(key) == null) {
						props.put(key, "" + pipelineSpec.getMaxTimeToLive());
					}
				}
			}
		} finally {
			if(it != null) {
				it.close();
			}
		}
	}
}
