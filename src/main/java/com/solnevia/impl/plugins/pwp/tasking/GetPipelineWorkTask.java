/*
 * Finds a pipeline container with work ready and locks it for the requesting agent's session. call
 * first reads, in a short transaction, the pipelines of the preferred storage location that have
 * containers ready. It then tries them one at a time in separate write transactions, busiest
 * first, until one pipeline yields a container. If none does and the task is not host-only, the
 * same is repeated over every location minus the pipelines already tried. The handle of the locked
 * container is returned, or null when no candidate yields one.
 */
package com.solnevia.impl.plugins.pwp.tasking;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pwp.PlacementException;
import com.solnevia.impl.plugins.pwp.config.StoragePreference;
import com.solnevia.impl.plugins.pwp.persistent.PersistentPipeline;
import com.solnevia.impl.plugins.pwp.persistent.PersistentPipelineManager;
import com.solnevia.impl.plugins.pwp.pipelining.DatabasePipelineRecord;
import com.solnevia.impl.plugins.pwp.pipelining.PipelineHandle;
import com.objy.db.app.Iterator;
import com.objy.db.app.Session;
import com.objy.db.internal.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pipeline task that retrieves a <code>PersistentPipelineContainer</code> available for processing from
 * any <code>PersistentPipeline</code>.
 */
public class GetPipelineWorkTask extends GetPipelineTask
{
	private static final Logger logger = LoggerFactory.getLogger(GetPipelineWorkTask.class);
	
	private StoragePreference _locationPreference = StoragePreference.ANY;
	/**
	 * Set only when no preference is given; it fixes the search to HOST and blocks the fallback
	 * pass over other locations.
	 */
	private boolean _hostOnly = false;
	/**
	 * Pipeline the agent worked on last; a candidate with this id gets its ready count doubled
	 * when ranked.
	 */
	private long _lastPipelineId = 0;
	private String _agentId = null;
	
	public GetPipelineWorkTask(String agentId, StoragePreference locationPreference, long lastPipelineId)
	{
		_lastPipelineId = lastPipelineId;
		_locationPreference = locationPreference;
		_agentId = agentId;
		
		// A null preference means host only, e.g. new GetPipelineWorkTask(agent, null, 0) searches
		// HOST records once and returns null rather than looking elsewhere.
		if (_locationPreference == null)
		{
			_locationPreference = StoragePreference.HOST;
			_hostOnly = true;
		}
	}
	
	@Override
	public PipelineHandle call() throws PlacementException 
	{
		logger.trace("Processing GetPipelineWorkTask : [pref={}] [hostOnly={}]", _locationPreference, _hostOnly);
		
		Session session = getPlacementSession();
		LockedObjectResult result = null;
		
		try
		{
			setPlacementSessionMode(getDefaultLockWait(), 1, 8);					
			session.begin();
				
			List<ProcessingCandidate> candidates = findCandidatePipelines(session, _locationPreference);
			
			if (logger.isTraceEnabled())
			{
				logger.trace("\tassessing {} candidates from preferred locations :", candidates.size());
			}

			// The candidate list comes from a read-only pass whose ready counts may change before
			// getWorkFromCandidates locks each pipeline, which is why each pipeline is asked again
			// for a container under its own lock.
			session.commit();
		
			setPlacementSessionMode(getDefaultLockWait(), 2, 0);					
			
			result = getWorkFromCandidates(candidates);
			
			if (result == null && !_hostOnly)
			{
				setPlacementSessionMode(getDefaultLockWait(), 1, 8);					
				session.begin();				

				// Re-queries every location and removes the preferred candidates by pipeline id,
				// so no pipeline is tried twice.
				List<ProcessingCandidate> remainingCandidates = findNonPreferredCandidatePipelines(session, candidates);
				
				if (logger.isTraceEnabled())
				{
					logger.trace("\tassessing {} candidates from non-preferred locations :", remainingCandidates.size());
				}

				session.commit();
		
				setPlacementSessionMode(getDefaultLockWait(), 2, 0);					

				result = getWorkFromCandidates(remainingCandidates);
			}
		}		
		finally
		{
			if (session.isOpen()) 
			{
				logger.debug("ABORT transaction in GetPipelineWorkContainerTask from agent {}", _agentId);
				session.abort();
			}
		}

		return result != null ? (PipelineHandle)result.getContainerHandle() : null;
	}

	/**
	 * Tries candidates in ranked order, each in its own transaction: write-lock the pipeline, ask
	 * it for a container for this agent, then commit. Any exception is logged and counted as no
	 * result, and the open transaction is aborted, so one failing pipeline does not stop the
	 * search; the first non-null result ends the loop.
	 */
	private LockedObjectResult getWorkFromCandidates(List<ProcessingCandidate> candidates)
	{
		Session session = getPlacementSession();
		LockedObjectResult result = null;
		PersistentPipeline pipeline = null;
		
		// Sorts the caller's list in place, largest weighted queue first.
		Collections.sort(candidates);
		
		for (ProcessingCandidate candidate : candidates)
		{
			try
			{
				session.begin();				
				pipeline = (PersistentPipeline)obtainWriteLockForPlacementObject(candidate.getPipelineId());

				result = pipeline.getContainerToProcess(this, _agentId);					
				session.commit();
			}
			catch (Exception e)	//TODO : What exception do we catch? 
			{
				logger.debug("Failed processing candidate pipeline [{}] : {}", ObjectivityUtilities.getContainerOidFromLong(candidate._pipelineId).getString(), e);
				result = null;
			}
			finally
			{
				if (session.isOpen())
				{
					session.abort();
				}
			}
			
			if (result != null)
			{
				break;
			}
		}
		
		return result;					
	}
	
	private List<ProcessingCandidate> findCandidatePipelines(Session session, StoragePreference preference)
	{
		List<ProcessingCandidate> candidates = new ArrayList<ProcessingCandidate>();
		List<DatabasePipelineRecord> records = getPipelineRecordsByPreference(session, preference);			
		
		for (DatabasePipelineRecord record : records)
		{
			long [] pipelineIds = record.getPipelineIds();
			
			for (int i = 0; i < pipelineIds.length; i++)
			{
				ProcessingCandidate candidate = getPipelineCanditate(pipelineIds[i]);

				if (candidate != null)
				{
					candidates.add(candidate);
				}
			}
		}
		
		return candidates;
	}
	
	private List<ProcessingCandidate> findNonPreferredCandidatePipelines(Session session, List<ProcessingCandidate> preferredCandidates)
	{
		List<ProcessingCandidate> candidates = findCandidatePipelines(session, StoragePreference.ANY);
		candidates.removeAll(preferredCandidates);
		
		return candidates;
	}
	
	class ProcessingCandidate implements Comparable<ProcessingCandidate>
	{
		private static final int MATCH_WEIGTHING = 2; 
		
		private long _pipelineId = 0;
		private int _readyCount = 0;
		private boolean _matchesPrevious = false;
		
		public ProcessingCandidate(long pipelineId, int readyCount, boolean matchesPrevious)
		{
			_pipelineId = pipelineId;
			_readyCount = readyCount;
			_matchesPrevious = matchesPrevious;
		}
		
		@Override
		public int compareTo(ProcessingCandidate other)
		{
			// The reversed subtraction gives descending order: the previous pipeline with 3 ready
			// weighs 6 and ranks ahead of another with 5 ready.
			return other.getWeightedQueueLength() - getWeightedQueueLength();
		}

		//Candidates are the same when they refer to the same pipeline
		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof ProcessingCandidate && ((ProcessingCandidate)obj)._pipelineId == _pipelineId;
		}

		@Override
		public int hashCode()
		{
			// Folds the long id the same way Long.hashCode does, keeping it consistent with equals
			// on pipeline id.
			return (int)(_pipelineId ^ (_pipelineId >>> 32));
		}

		private int getWeightedQueueLength()
		{
			return _matchesPrevious ? _readyCount * MATCH_WEIGTHING : _readyCount;
		}

		private long getPipelineId()
		{
			return _pipelineId;
		}
	}
	
	private ProcessingCandidate getPipelineCanditate(long id)
	{
		// The pipeline is read through the placement session without a lock, only to get its ready
		// count; pipelines with none ready yield null and are skipped.
		PersistentPipeline pipeline = (PersistentPipeline)getPlacementSession().getFD().objectFrom(ObjectivityUtilities.getOidFromLong(id));
		int readyCount = pipeline.getReadyForProcessingCount();
		
		return readyCount > 0 ? new ProcessingCandidate(id, readyCount, id == _lastPipelineId) : null;
	}
	
	private List<DatabasePipelineRecord> getPipelineRecordsByPreference(Session session, StoragePreference preference)
	{
		List<DatabasePipelineRecord> records = new ArrayList<DatabasePipelineRecord>();
		
		Query q = null;
		Iterator it = null;

		try
		{
			q = new Query(PersistentPipelineManager.class.getName());
			
			// HOST runs the query with the argument 0 and ANY runs it unrestricted; each manager
			// found becomes one record of its database number and all its pipeline OIDs.
			switch (preference)
			{
				case HOST:
					it = q.execute(0);				
					break;
					
				case ANY:
					it = q.execute();
					break;
					
				default:
					break;
			}
			
			while (it.hasNext())
			{
				PersistentPipelineManager manager = (PersistentPipelineManager)it.next();
				int databaseId = ObjectivityUtilities.getDatabaseNumberFromLong(ObjectivityUtilities.getIdForObject(manager));				
				long [] pipelineIds = manager.getAllPipelineOids(); 
				records.add(new DatabasePipelineRecord(databaseId, pipelineIds));
			}		
		}
		finally
		{
			// Closes the iterator even when reading a manager throws; the transaction itself is
			// left to the caller.
			if (it != null && it.isOpen())
			{
				it.close();
			}
		}
		
		if (logger.isTraceEnabled())
		{
			logger.trace("\tassessing {} records from {} location :", records.size(), preference.toString());
		}
		
		return records;
	}
}
