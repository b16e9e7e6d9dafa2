/*
 * Finds a pipeline with ready containers for an agent and returns a work handle taken from it.
 * Each search reads pipeline manager records in one transaction and commits. It then locks the
 * listed pipelines in a second transaction and builds candidates, keeping each queue in a map. The
 * candidates are shuffled and sorted, and each is tried in turn until one yields work and accepts
 * the agent's check-in. call() searches the preferred locations first and falls back to all
 * locations unless the task is host-only.
 */
package com.solnevia.impl.plugins.pbp.tasking;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pbp.PlacementException;
import com.solnevia.impl.plugins.pbp.config.StoragePreference;
import com.solnevia.impl.plugins.pbp.persistent.PersistentPipeline;
import com.solnevia.impl.plugins.pbp.persistent.PersistentPipelineManager;
import com.solnevia.impl.plugins.pbp.pipelining.DatabasePipelineRecord;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineHandle;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineQueue;
import com.objy.db.app.Iterator;
import com.objy.db.app.Session;
import com.objy.db.app.ooId;
import com.objy.db.app.ooObj;
import com.objy.db.internal.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetPipelineWorkTask extends GetPipelineTask<PipelineHandle>
{
    private final static Logger logger = LoggerFactory.getLogger(GetPipelineWorkTask.class);

    /**
     * Preference used for the first search, ANY by default.
     */
    private StoragePreference _locationPreference = StoragePreference.ANY;
    /**
     * Set only when the constructor receives a null preference. It forces HOST and stops the
     * fallback to all locations in call().
     */
    private boolean _hostOnly = false;
    /**
     * Handle from the agent's previous work. Its pipeline gets double weight when candidates are
     * ordered, and null favours no pipeline.
     */
    private PipelineHandle _lastPipelineHandle = null;
    private String _agentId = null;
    /**
     * Passed unchanged, together with _expectedFilterSize, to getWorkToProcess.
     */
    private int _maxContainerCount;
    private int _expectedFilterSize = 0;

    public GetPipelineWorkTask(String inAgentId, StoragePreference inPref, PipelineHandle inLast, int inMaxContainerCount, int inFilterSize)
    {
        _lastPipelineHandle = inLast;
        _locationPreference = inPref;
        _agentId = inAgentId;

        // Example: passing null searches HOST locations only, while passing HOST searches HOST and
        // then ANY.
        if (_locationPreference == null)
        {
            _locationPreference = StoragePreference.HOST;
            _hostOnly = true;
        }
        
        _maxContainerCount = inMaxContainerCount;
        _expectedFilterSize = inFilterSize;

    }

    @Override
    public PipelineHandle call() throws PlacementException
    {
        logger.trace("Processing GetPipelineWorkTask : [pref={}] [hostOnly={}]"
                , _locationPreference
                , _hostOnly);
        
        PipelineHandle result = findCandidatePipeline(_agentId, _locationPreference);

        if (result != null)
        {
            if (logger.isTraceEnabled())
            {
                logger.trace("\tassessing candidate result [{}] from preferred locations :", result);
            }
        }

        if (result == null)
        {
            // When the first search already used ANY, this fallback repeats the same ANY search.
            if (!_hostOnly)
            {
                result = findNonPreferredCandidatePipeline(_agentId);

                if (result != null)
                {
                    if (logger.isTraceEnabled())
                    {
                        logger.trace("\tassessing candidate result [{}] from preferred locations :", result);
                    }
                }
            }
        }
        
        return result;        
    }
    
    /**
     * Resolves the pipeline from its long id in the current placement transaction. It then asks
     * the pipeline for work from the queue stored while candidates were built. Any failure is
     * logged at debug level and yields null, so the caller moves on to the next candidate.
     */
    private PipelineHandle getWorkFromCandidate(ProcessingCandidate inCandidate, PipelineQueue inQueue)
    {
        PipelineHandle result = null;
        
        try
        {
            PersistentPipeline targetPipeline = (PersistentPipeline) ObjectivityUtilities.getObjectFromLong(getPlacementSession(), inCandidate.getPipelineId());
            result = targetPipeline.getWorkToProcess(getPlacementSession(), inQueue, _maxContainerCount, _expectedFilterSize);            
        }
        catch (Exception e)
        {
            logger.debug("Failed processing candidate [{}] : {}", inCandidate, e);
        }
        
        return result;
    }

    private PipelineHandle findCandidatePipeline(String inAgentId, StoragePreference inPref)
    {
        // The read phase gets its own mode before begin. The write phase below switches mode
        // before it begins.
        setPlacementSessionMode(0, 1, 8);
        Session newSession = getPlacementSession();

        Map<Long, PipelineQueue> queueMap = new HashMap<Long, PipelineQueue>();

        PipelineHandle cumulativeResult = null;
        try
        {
            newSession.begin();

            List<DatabasePipelineRecord> pipelineSummaries = getPipelineRecordsByPreference(inPref);

            // commit the transaction to free up auto-locks before continuing
            newSession.commit();

            // now establish candidates
            setPlacementSessionMode(0, 2, 0);
            // Candidate locking, work fetching and check-in all run in this one transaction, so
            // they commit or abort together.
            newSession.begin();

            List<ProcessingCandidate> candidates = new ArrayList<ProcessingCandidate>();

            // for each pipline summary keep those with ready containers        
            for (DatabasePipelineRecord dbRecord : pipelineSummaries)
            {
                // Each record lists the pipeline oids held by one pipeline manager.
                long[] thePipelineIds = dbRecord.getPipelineIds();
                // try to get an atomic lock on the pipelines
                if (!getPipelineCandidates(inAgentId, thePipelineIds, candidates, queueMap))
                {
                    // unable to obtain all locks, try them one by one
                    for (int i = 0; i < thePipelineIds.length; i++)
                    {
                        // Locking pipelines one by one still lets the lockable pipelines of a
                        // record become candidates when the batch lock fails.
                        ProcessingCandidate candidate = getPipelineCanditate(inAgentId, thePipelineIds[i], queueMap);
                        if (candidate != null)
                        {
                            candidates.add(candidate);
                        }
                    }
                }
            }

            // order by weighted queue length, favouring the previously used pipeline
            Collections.shuffle(candidates, rand);
            // Example: ready counts of 3 on the previous pipeline and 5 on another weigh 6 and 5,
            // so the previous pipeline is tried first. Equal weights end up in random order.
            Collections.sort(candidates);

            // The loop stops at the first candidate that both yields a handle and accepts the
            // check-in. A candidate that yields work but refuses the check-in is passed over. If
            // no candidate succeeds, null is returned after the commit.
            for (ProcessingCandidate candidate : candidates)
            {
                // we now have our candidates, get one after another until we get a successful result
                PipelineHandle singleResult = getWorkFromCandidate(candidate, queueMap.get(candidate.getPipelineId()));
                if (singleResult != null)
                {
                    // if we got a pipeline handle try to mark it in process
                    if (markPipelineInProcess(inAgentId, candidate.getPipelineId()))
                    {
                        cumulativeResult = singleResult;
                        break;
                    }
                }
            }

            newSession.commit();

        }
        finally
        {
            // An open session means an exception escaped the second phase, and abort rolls back
            // that transaction.
            if (newSession.isOpen())
            {
                newSession.abort();
            }
        }
        return cumulativeResult;
    }

    private PipelineHandle findNonPreferredCandidatePipeline(String inAgentId)
    {
        // Runs the same search with the preference widened to every location.
        return findCandidatePipeline(inAgentId, StoragePreference.ANY);
    }

    /**
     * Write-locks one pipeline and, if it accepts this agent, fetches and stores its queue. A
     * candidate is returned only when that queue is non-empty. Lock or queue failures are logged
     * and give null, so one unavailable pipeline does not end the search.
     */
    private ProcessingCandidate getPipelineCanditate(String inAgentId, long inPipelineId, Map<Long, PipelineQueue> inQueueMap)
    {
        ProcessingCandidate result = null;
        try
        {
            PersistentPipeline pipeline = (PersistentPipeline) obtainWriteLockForPlacementObject(inPipelineId);
            if (pipeline.canCheckInForProcessing(inAgentId))
            {
                PipelineQueue queue = getQueueService(inPipelineId).call();
                // The queue is stored even when it turns out to be empty.
                inQueueMap.put(inPipelineId, queue);

                long readyCount = queue.size();

                // With no previous handle, the id is compared against zero.
                long weightPipelineId = (_lastPipelineHandle == null) ? 0 : _lastPipelineHandle.getPipelineId();
                if (readyCount > 0)
                {
                    result = new ProcessingCandidate(inPipelineId, readyCount, (inPipelineId == weightPipelineId));
                }
            }
        }
        catch (Exception e)
        {
            logger.debug("Unable to lock pipeline {} for processing: {}", ObjectivityUtilities.getOidFromLong(inPipelineId).getString(), e.getMessage());
        }

        return result;
    }

    /**
     * Opens all of a record's pipelines for update in one call, then applies the same check-in,
     * queue and non-empty test as getPipelineCanditate to each. Returning false on any exception
     * makes findCandidatePipeline retry pipeline by pipeline.
     */
    private boolean getPipelineCandidates(String inAgentId, long[] thePipelineIds, List<ProcessingCandidate> ioCandidates, Map<Long, PipelineQueue> inQueueMap)
    {
        try
        {
            ooId[] objIds = new ooId[thePipelineIds.length];
            for (int i = 0; i < thePipelineIds.length; i++)
            {
                objIds[i] = ObjectivityUtilities.getOidFromLong(thePipelineIds[i]);
            }

            // Example: for ids a, b and c, this call either opens all three or throws, and a throw
            // leads the caller to lock a, b and c individually.
            ooObj[] targetPipelines = ObjectivityUtilities.openObjectsForUpdate(getPlacementSession(), objIds);
            for (int i = 0; i < targetPipelines.length; i++)
            {
                if (((PersistentPipeline) targetPipelines[i]).canCheckInForProcessing(inAgentId))
                {
                    // get the queue length
                    PipelineQueue queue = getQueueService(thePipelineIds[i]).call();
                    inQueueMap.put(thePipelineIds[i], queue);

                    long readyCount = queue.size();

                    // if matches last pipeline, weight results
                    long weightPipelineId = (_lastPipelineHandle == null) ? 0 : _lastPipelineHandle.getPipelineId();
                    if (readyCount > 0)
                    {
                        ioCandidates.add(new ProcessingCandidate(thePipelineIds[i], readyCount, (thePipelineIds[i] == weightPipelineId)));
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.debug("Unable to lock all pipelines for processing: {}", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Loads the pipeline by oid through getFD(), within the transaction that locked it during
     * candidate building, and checks the agent in. It returns false on any exception so that the
     * caller can try the next candidate.
     */
    private boolean markPipelineInProcess(String inAgentId, long inPipelineId)
    {
        boolean result = false;
        try
        {
            PersistentPipeline pipeline = (PersistentPipeline) getPlacementSession().getFD().objectFrom(ObjectivityUtilities.getOidFromLong(inPipelineId));
            pipeline.checkInForProcessing(inAgentId);
            result = true;
        }
        catch (Exception e)
        {
            logger.info("Unable to mark pipeline {} for processing: {}", ObjectivityUtilities.getOidFromLong(inPipelineId).getString(), e.getMessage());
        }
        return result;
    }

    /**
     * Queries PersistentPipelineManager objects and turns each one into a record holding its
     * database number and all of its pipeline oids. HOST runs the query with execute(0), and ANY
     * runs it with no argument. The iterator is closed in finally even when reading a manager
     * throws.
     */
    private List<DatabasePipelineRecord> getPipelineRecordsByPreference(StoragePreference inPref)
    {
        List<DatabasePipelineRecord> cumulativePipelines = new ArrayList<DatabasePipelineRecord>();

        Iterator iter = null;
        try
        {
            // get pipelines only matching our preference
            Query hostQuery = new Query(PersistentPipelineManager.class.getName());

            switch (inPref)
            {
                case HOST:
                    iter = hostQuery.execute(0);
                    break;
                case ANY:
                    iter = hostQuery.execute();
                    break;
                default:
                    break;
            }

            while (iter.hasNext())
            {
                PersistentPipelineManager pipelineMgr = (PersistentPipelineManager) iter.next();

                // The database number comes from the manager's own id, so each record names the
                // database that holds its manager.
                int dbNumber = ObjectivityUtilities.getDatabaseNumberFromLong(ObjectivityUtilities.getIdForObject(pipelineMgr));
                DatabasePipelineRecord pipelineSummary = new DatabasePipelineRecord(null,dbNumber,pipelineMgr.getAllPipelineOids());
                cumulativePipelines.add(pipelineSummary);
            }
        }
        finally
        {
            if (iter != null && iter.isOpen())
                iter.close();
        }

        if (logger.isTraceEnabled())
        {
            logger.trace("\tassessing {} records from {} location :",cumulativePipelines.size(),inPref.toString());
        }

        return cumulativePipelines;
    }

    /**
     * Internal class used to collect candidates from each pipeline which can
     * be sorted to find the most-likely bets.
     *
     */
    class ProcessingCandidate implements Comparable<ProcessingCandidate>
    {
        private long _pipelineId = 0;
        private long _readyCount = 0;
        private boolean _matchesPrevious = false;
        /**
         * Factor applied to the ready count of the previously used pipeline.
         */
        private static final int MATCH_WEIGTHING = 2;

        public ProcessingCandidate(long inPipelineId, long inCount, boolean inPrevious)
        {
            _pipelineId = inPipelineId;
            _readyCount = inCount;
            _matchesPrevious = inPrevious;
        }

        @Override
        public int compareTo(ProcessingCandidate otherCandidate)
        {
            // The difference is taken as other minus this, so the sort is descending and heavier
            // queues come first. It is reduced to 1 or -1 rather than cast to int. Example: this
            // weight 4 and other weight 7 give 3, returned as 1, which places this after other.
            long returnComparison = otherCandidate.getWeightedQueueLength() - this.getWeightedQueueLength();
            if (returnComparison != 0)
            {
                return (returnComparison > 0) ? 1 : -1;
            }
            else
            {
                // Equal weights compare equal; candidates are shuffled before the stable sort,
                // which spreads ties across candidates.
                return 0;
            }
        }

        private long getWeightedQueueLength()
        {
            // Example: 3 ready containers weigh 6 on the previous pipeline and 3 on any other.
            return (_matchesPrevious) ? (_readyCount * MATCH_WEIGTHING) : _readyCount;
        }

        private long getPipelineId()
        {
            return _pipelineId;
        }

        @Override
        public String toString()
        {
            return "Pipeline [" + ObjectivityUtilities.getOidFromLong(_pipelineId).getString() + "] with " + _readyCount + " containers";
        }
    }

    /**
     * Shared by all instances and used only to shuffle candidates before sorting.
     */
    private static final Random rand = new Random();
}
