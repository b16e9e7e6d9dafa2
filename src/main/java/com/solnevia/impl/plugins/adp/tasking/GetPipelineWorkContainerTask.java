/*
 * Finds a pipeline with work ready and returns a handle to a container from it for the calling
 * agent, or null when none is found. A read transaction scans the storages of the preferred
 * locations for pipeline ids, keeps those with a positive ready count as candidates, and commits.
 * Then each candidate is write-locked in its own short transaction, best first, until one hands
 * back a container. If nothing is found and the task is not host-only, both phases repeat over
 * every other location, all on the same placement session.
 */
package com.solnevia.impl.plugins.adp.tasking;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.adp.PipelineContainerHandle;
import com.solnevia.impl.plugins.adp.PlacementException;
import com.solnevia.impl.plugins.adp.config.StoragePreference;
import com.solnevia.impl.plugins.adp.persistent.PersistentLocation;
import com.solnevia.impl.plugins.adp.persistent.PersistentPipeline;
import com.solnevia.impl.plugins.adp.persistent.PersistentPlacement;
import com.solnevia.impl.plugins.adp.persistent.PersistentStorage;
import com.solnevia.impl.plugins.adp.pipelining.DatabasePipelineRecord;
import com.objy.db.app.Iterator;
import com.objy.db.app.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task that attempts to locate a pipeline that has work available ready for processing.
 */
public class GetPipelineWorkContainerTask extends GetLockedPipelineContainerTask
{
    private static final Logger logger = LoggerFactory.getLogger(GetPipelineWorkContainerTask.class);
    
    /**
     * HOST and ZONE select local or zone locations as preferred; any other value gives an empty
     * preferred list, so the search falls to the alternative pass.
     */
    private StoragePreference _locationPreference = StoragePreference.ANY;
    /**
     * Set only when no preference was given; it suppresses the second pass over non-preferred
     * locations.
     */
    private boolean _hostOnly = false;
    /**
     * A candidate whose id equals this value gets its ready count doubled when ranking.
     */
    private long _lastPipelineId = 0;
    private String _agentId = null;
    
    public GetPipelineWorkContainerTask(String agentId, StoragePreference locationPreference, long lastPipelineId)
    {
        _lastPipelineId = lastPipelineId;
        _locationPreference = locationPreference;
        _agentId = agentId;
        // A null preference means host-local work only: preferred locations come from the host,
        // and call() skips the alternative search.
        if (_locationPreference == null)
        {
            _locationPreference = StoragePreference.HOST;
            _hostOnly = true;
        }
    }

    
    @Override
    public PipelineContainerHandle call() throws PlacementException
    {
        logger.trace("Processing GetPipelineWorkContainerTask : [pref={}] [hostOnly={}]", _locationPreference, _hostOnly);
        Session session = getPlacementSession();
        PipelineContainerHandle handle = null;

        LockedContainerResult result = null;
        try
        {
            // The scan transaction runs in this first session mode; the mode is switched before
            // the locking phase and back again for the second scan.
            setPlacementSessionMode(getDefaultLockWait(), 1, 8);
            session.begin();
            List<PersistentLocation> locations = getPreferredLocations();
            List<ProcessingCandidate> candidates = findCandidatePipelines(locations);
            logger.trace("\tassessing {} candidates from preferred locations :", candidates.size());
            if (logger.isTraceEnabled())
            {
                for (PersistentLocation loc : locations)
                {
                    logger.trace("\t\t{} [{}]", loc.getName(), loc.getHost());
                }
            }
            // Commits the scan before locking, so no read transaction stays open while candidates
            // are locked one by one; ready counts read here may be stale by the time a pipeline is
            // locked.
            session.commit();
            setPlacementSessionMode(getDefaultLockWait(), 2, 0);
            result = getWorkFromCandidates(candidates);
            // Example: with preference ANY the preferred list is empty, the first pass finds
            // nothing, and this branch searches all locations.
            if (result == null && !_hostOnly)
            {
                // check alternative locations
                setPlacementSessionMode(getDefaultLockWait(), 1, 8);
                session.begin();
                
                List<PersistentLocation> badLocations = getAlternativeLocations(locations);
                candidates = findCandidatePipelines(badLocations);
                logger.trace("\tassessing {} candidates from non-preferred locations :", candidates.size());
                if (logger.isTraceEnabled())
                {
                    for (PersistentLocation loc : badLocations)
                    {
                        logger.trace("\t\t{} [{}]", loc.getName(), loc.getHost());
                    }
                }
                session.commit();
                setPlacementSessionMode(getDefaultLockWait(), 2, 0);
                result = getWorkFromCandidates(candidates);
            }
        }
        finally
        {
            // A transaction is still open here only when an exception escaped between begin and
            // commit; aborting releases its locks before the exception propagates.
            if (session.isOpen())
            {
                logger.debug("ABORT transaction in GetPipelineWorkContainerTask from agent {}", _agentId);
                session.abort();
            }
        }
        // A null result, meaning no candidate produced a container, gives a null handle.
        if (result != null)
        {
            handle = (PipelineContainerHandle)result.getContainerHandle();
        }
        return handle;
    }
    
    /**
     * Sorts the list in place by weighted ready count, highest first, then tries each candidate in
     * its own transaction: write-lock the pipeline, ask it for a container for this agent, commit.
     * Any exception is logged at debug level and the next candidate is tried; the first non-null
     * result ends the loop, and null is returned if every candidate fails or yields nothing.
     */
    private LockedContainerResult getWorkFromCandidates(List<ProcessingCandidate> candidates)
    {
        Session session = getPlacementSession();
        
        LockedContainerResult result = null;
        
        // try the best candidates first
        Collections.sort(candidates);
        for (ProcessingCandidate candidate : candidates)
        {
            try
            {
                session.begin();
                PersistentPipeline pipeline = (PersistentPipeline)obtainWriteLockForPlacementObject(candidate.getPipelineId());
                result = pipeline.getContainerToProcess(this, _agentId);
                session.commit();
            }
            catch (Exception e)
            {
                logger.debug("Failed processing candidate pipeline [{}] : {}", ObjectivityUtilities.getContainerOidFromLong(candidate._pipelineId).getString(), e);
                result = null;
            }
            finally
            {
                // Aborts when commit was not reached, dropping the pipeline lock before the next
                // candidate is tried.
                if (session.isOpen()) session.abort();
            }
            if (result != null) break;
        }   
        return result;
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
        public int compareTo(ProcessingCandidate o)
        {
            // Reversed operands sort the largest weight first. Example: the last-used pipeline
            // with 3 ready weighs 6 and sorts ahead of one with 5 ready; equal weights keep scan
            // order because Collections.sort is stable.
            return o.getWeightedQueueLength() - this.getWeightedQueueLength();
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

    /**
     * Must run inside an open transaction, because each pipeline id is resolved to its object
     * through the session; an empty result means no pipeline in these locations has work ready.
     */
    private List<ProcessingCandidate> findCandidatePipelines(List<PersistentLocation> locations)
    {
        List<ProcessingCandidate> candidates = new ArrayList<ProcessingCandidate>();
        for (DatabasePipelineRecord record : getPipelineRecordsForLocations(locations))
        {
            long[] pipelineIds = record.getPipelineIds();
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
    
    private ProcessingCandidate getPipelineCanditate(long oid)
    {
        Session session = getPlacementSession();
        PersistentPipeline candidate = (PersistentPipeline)session.getFD().objectFrom(ObjectivityUtilities.getOidFromLong(oid));
        int readyCount = candidate.getReadyForProcessingCount();
        // A ready count of zero or less yields null, so that pipeline never becomes a candidate.
        return readyCount > 0 ? new ProcessingCandidate(oid, readyCount, oid == _lastPipelineId) : null;
    }

    private List<PersistentLocation> getPreferredLocations()
    {
        PersistentPlacement placement = getPlacement();
        
        List<PersistentLocation> locations = null;
        if (_locationPreference == StoragePreference.HOST)
        {
            locations = placement.getLocalLocations();
        }
        else if (_locationPreference == StoragePreference.ZONE)
        {
            locations = placement.getZoneLocations();
        }
        else
        {
            locations = new ArrayList<PersistentLocation>();
        }
                
        return locations;
    }
    
    private List<PersistentLocation> getAlternativeLocations(List<PersistentLocation> preferred)
    {
        List<PersistentLocation> all = getPlacement().getAllLocations();
        // Relies on PersistentLocation equality to drop the preferred entries, leaving every other
        // location.
        all.removeAll(preferred);
        
        return all;
    }
    
    /**
     * Null locations give an empty list; for each location every storage is scanned, and its
     * record is kept only if the storage's owner has pipelining enabled.
     */
    private List<DatabasePipelineRecord> getPipelineRecordsForLocations(List<PersistentLocation> locations)
    {
        List<DatabasePipelineRecord> records = new ArrayList<DatabasePipelineRecord>();
        if (locations != null)
        {
            for (PersistentLocation location : locations)
            {
                PersistentStorage storage = null;
                Iterator it = location.getStorage().scan();
                while (it.hasNext())
                {
                    storage = (PersistentStorage)it.next();
                    if (storage.getOwner().isPipeliningEnabled()) records.add(storage.getDatabasePipelineRecord());
                }
                // Closes each location's storage iterator before moving to the next.
                it.close();
            }     
        }
        return records;
    }
}
