/*
 * Creates and tracks the persistent pipelines of one target database. initialize builds one
 * PersistentPipeline for each count in the specification, places each near this manager, and keeps
 * their object ids as longs. shutdown and updateConfiguration resolve those ids in the current
 * session to check emptiness or push new settings. initialize has to run first, since the other
 * methods iterate pipelineOids.
 */
package com.solnevia.impl.plugins.pwp.persistent;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pwp.PlacementException;
import com.objy.db.app.PlacementConditions;
import com.objy.db.app.Session;
import com.objy.db.app.ooObj;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistentPipelineManager extends ooObj
{
	private final static Logger logger = LoggerFactory.getLogger(PersistentPipelineManager.class);
	private static final String MANAGER_PREFIX = "-Manager-";
	private String managerName;
	private long[] pipelineOids;
	
	public PersistentPipelineManager(String name, int dbn)
	{
		// For name "A" and dbn 5 this gives "A-Manager-5", which prefixes every pipeline name this
		// manager makes.
		managerName = name + MANAGER_PREFIX + dbn;
	}
	
	public void initialize(PersistentPipelineSpecification spec)
	{
		markModified();
		int pipelineCount = spec.getPipelineCount();
		pipelineOids = new long[pipelineCount];
		for (int i = 0; i < pipelineCount; ++i)
		{
			pipelineOids[i] = createNewPipeline(spec,i);
		}
	}
	
	/**
	 * This only checks: it throws PIPELINE_IN_USE on the first non-empty pipeline and otherwise
	 * changes nothing.
	 */
	public void shutdown() throws PlacementException
	{
		markModified();
		for (int i = 0; i < pipelineOids.length; ++i)
		{
			PersistentPipeline pp = (PersistentPipeline) ObjectivityUtilities.getObjectFromLong(Session.getCurrent(),pipelineOids[i]);
			if (!pp.isPipelineEmpty()) throw PlacementException.PIPELINE_IN_USE(); 
		}
	}
	
	public void updateConfiguration(PersistentPipelineSpecification spec)
	{
		markModified();
		for (int i = 0; i < pipelineOids.length; ++i)
		{
			PersistentPipeline pp = (PersistentPipeline) ObjectivityUtilities.getObjectFromLong(Session.getCurrent(),pipelineOids[i]);
			pp.updateConfiguration(spec);
		}
	}
	
	private long createNewPipeline(PersistentPipelineSpecification spec, int pipelineId)
	{
		fetch();
		logger.debug("Initialising pipeline for manager {}",managerName);
		// For example, the third pipeline of "A-Manager-5" is named "A-Manager-5-2"; it is
		// persisted near this manager before its own initialize runs.
		String pipelineName = managerName + "-" + pipelineId;
		PersistentPipeline pp = new PersistentPipeline(pipelineName);
		pp.persist(new PlacementConditions(null,this));
		pp.initialize(spec);
		return ObjectivityUtilities.getIdForObject(pp);
	}
	
	public long[] getAllPipelineOids()
	{
		this.fetch();
		// Returns a copy, so callers cannot change the stored ids.
		return pipelineOids.clone();
	}
	
}
