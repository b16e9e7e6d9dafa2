/*
 * Persistent queue of pipeline containers that move between lists as they pass through the
 * pipeline. availableContainers holds containers writers can lock for input, readyContainers holds
 * containers waiting to be processed, and currentProcessingContainer holds the single container
 * being processed, if any. getInputContainer or createNewContainer hand out input containers,
 * containerReady or an input timeout moves them to ready, getContainerToProcess takes one ready
 * container, and completeProcessing sends it back to available if it was emptied or to ready
 * otherwise. initialize must run before the lists are used.
 */
package com.solnevia.impl.plugins.adp.persistent;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.adp.PipelineContainer;
import com.solnevia.impl.plugins.adp.PlacementException;
import com.solnevia.impl.plugins.adp.pipelining.PipelineReportEntry;
import com.solnevia.impl.plugins.adp.pipelining.PipelineState;
import com.solnevia.impl.plugins.adp.tasking.LockAquirer;
import com.solnevia.impl.plugins.adp.tasking.LockedContainerResult;
import com.objy.db.app.ooObj;
import com.objy.db.app.storage.ooContObj;
import com.objy.db.app.storage.ooDBObj;
import com.objy.db.util.ooTreeListX;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistentPipeline extends ooObj
{
	private static final Logger logger = LoggerFactory.getLogger(PersistentPipeline.class);
	
	private String pipelineName = null;
	private int lowFlushCount = 0;
	private int highFlushCount = 0;
	private int maxTimeToLive = 0;
	/**
	 * Upper bound on ready containers, derived in updateConfiguration; createNewContainer refuses
	 * to add containers once it is reached.
	 */
	private int pipelineContainerLimit = 0;

	private PersistentPipelineContainer currentProcessingContainer = null;
	private ooTreeListX readyContainers = null;
	private ooTreeListX availableContainers = null;
	/**
	 * Next suffix for container names; each createNewContainer call uses up
	 * INPUT_CONTAINER_CHUNK_SIZE values.
	 */
	private int currentContainerId = 0;
	private static final Random _random = new Random();
	
	//used by getInitialContainerSize(). Calc is done only on the first invocation then cached
	private transient long _containerSize = 0;

	/**
	 * Bytes assumed per queued task when getInitialContainerSize works out how many fit on one
	 * page.
	 */
	private static final int PIPELINE_TASK_SIZE_BYTES = 54;
	private static final int PIPELINE_CONT_GROWTH = 25;

	// Means maximum queue size in all container
	private static final int MAXIMUM_PL_QUEUE_CONTAINERS = 64 * 1000;
	
	//Tuning tunables
	private static final int INPUT_CONTAINER_CHUNK_SIZE = 5; 
	
	//Cache of OID values
	private transient long _thisOid = 0;
	/**
	 * Transient caches are not persisted, so after the object is reloaded they start at 0 or null
	 * and are looked up again on first use.
	 */
	private transient ooDBObj _database = null;
	
	public PersistentPipeline(String pipelineName)
	{
		this.pipelineName = pipelineName;
	}
	
	public void initialize(PersistentPipelineSpecification specification)
	{
		updateConfiguration(specification);
		readyContainers = new ooTreeListX();
		// cluster stores each new list beside this pipeline before the field refers to it.
		cluster(readyContainers);
		
		availableContainers = new ooTreeListX();
		cluster(availableContainers);
	}
	
	public void updateConfiguration(PersistentPipelineSpecification specification)
	{
		markModified();
		lowFlushCount = specification.getLowFlushCount();
		highFlushCount = specification.getHighFlushCount();
		maxTimeToLive = specification.getMaxTimeToLive();
		// The shared 64000 budget is split between pipelines with integer division, so the count
		// must not be zero; e.g. 4 pipelines give (64000-4)/4 = 15999.
		pipelineContainerLimit = (MAXIMUM_PL_QUEUE_CONTAINERS - specification.getPipelineCount()) / specification.getPipelineCount();
	}
	
	public LockedContainerResult getInputContainer(LockAquirer aquirer)
	{
		fetch();

		int size = availableContainers.size();
		
		LockedContainerResult result = null;

		if(size != 0)
		{
			//Start at a random container and try each one once, wrapping around at the end of the list
			int candidate = Math.abs(_random.nextInt() % size);
			// Math.abs of the remainder keeps the index within 0..size-1 even when nextInt is
			// negative, e.g. size 5 and nextInt -7 give -2, then 2.
			int i = candidate;
			do
			{
				// i % size wraps past the end, and the loop stops when it comes back to candidate,
				// so each container is tried once.
				PersistentPipelineContainer container = (PersistentPipelineContainer) availableContainers.get(i % size);
				//(1) Try to lock candidate container
				result = aquirer.canAquireLock(container);
				
				//(2) If a lock was grabbed transition the container
				if(result != null)
				{
					// The container stays in availableContainers; only its state becomes USED.
					container.transitionToUsed();
					if(logger.isDebugEnabled())
						logger.debug("Providing pipeline container for use with id [{}] - storage id [{}]", container.getOid().getString(), this.getOid().getString());
					return result;
				}
				
				//Skip to next container
				i++;
			}
			while(i % size != candidate);
		}
		
		return result;
	}
	
	@SuppressWarnings("resource")
	public PipelineContainer createNewContainer() throws PlacementException
	{
		markModified();
		// Throws PIPELINE_FULL once the ready count reaches pipelineContainerLimit.
		assertPipelineNotFull();

		ooContObj container = getContainer();
		ooDBObj db = getStorageDB();
		long thisOid = getThisOid();
		PersistentPipelineContainer ppc = null;
		PipelineContainer newContainer = null;
		// Each call creates five containers and adds them all to availableContainers; only the
		// last one is marked used and returned.
		for (int i=0;i<INPUT_CONTAINER_CHUNK_SIZE;i++) {
			int id = currentContainerId++;
			String containerName = pipelineName+"-"+id;
			
			if(logger.isDebugEnabled())
				logger.debug("Adding container {} to pipeline {}", id, pipelineName);
				
			newContainer = new PipelineContainer(0,0,thisOid,highFlushCount,lowFlushCount); // don't know which record # yet, put it in later
			db.addContainer(newContainer, 0, containerName, getInitialContainerSize(),  PIPELINE_CONT_GROWTH);
			// A container's OID exists only after addContainer, so it is recorded afterwards and
			// used to build the tracking object, whose own OID is in turn written back into the
			// container once clustered.
			newContainer.setContObjOid(ObjectivityUtilities.getLongFromOid(newContainer.getOid()));
			ppc = new PersistentPipelineContainer(newContainer, newContainer.getContObjOid());
			container.cluster(ppc);
			newContainer.setPersistentContainerOid(ObjectivityUtilities.getLongFromOid(ppc.getOid()));
			
			availableContainers.add(ppc);
		}
		// The other four containers from this batch stay AVAILABLE for later getInputContainer
		// calls.
		ppc.transitionToUsed();
		
		return newContainer; // just return last one
		
	}
	
	public void containerReady(PersistentPipelineContainer container)
	{
		markModified();
		// The state changes before the list check, so a container found in neither list is still
		// marked ready.
		container.transitionToReady();
		
		if(availableContainers.contains(container))
		{
			logger.debug("Moving ready container with id [{}] - storage id [{}]", container.getOid().getString(), this.getOid().getString());
			availableContainers.remove(container);
			readyContainers.add(container);
		}
		else if(readyContainers.contains(container))
			logger.debug("Ready container with id [{}] in storage id [{}] already in ready list, ignoring", container.getOid().getString(), this.getOid().getString());
		else
		{
			logger.warn("Ready container not found in expected pipeline {}", this.pipelineName);
			logger.debug("Ready container id [{}] - pipeline id [{}]", container.getOid().getString(), this.getOid().getString());
			for(ListIterator<PersistentContainer> iter = availableContainers.listIterator(); iter.hasNext();)
			{
				PersistentContainer foundContainer = iter.next();
				logger.debug("\tlisting Avaliable container id [{}]", foundContainer.getOid().getString());
			}
			for(ListIterator<PersistentContainer> iter = readyContainers.listIterator(); iter.hasNext();)
			{
				PersistentContainer foundContainer = iter.next();
				logger.debug("\tlisting Ready container id [{}]", foundContainer.getOid().getString());
			}
		}		
	}
	
	public int getReadyForProcessingCount()
	{
		fetch();
		// Reports zero while a container is being processed, so callers see ready work only when
		// processing can start.
		return currentProcessingContainer == null && readyContainers.size() != 0 ? readyContainers.size() : 0;
	}
	
	@SuppressWarnings("unchecked")
	public void completeProcessing(PipelineContainer userContainer, PersistentPipelineContainer ppc)
	{
		markModified();
		//If there are still items in the processing container set the status and return without changing mode
		if(userContainer.ensureEmpty())
		{
			// An emptied container has its flush thresholds reapplied and goes back to the input
			// pool; a container with items left goes back to the ready list.
			userContainer.checkConfiguration(highFlushCount, lowFlushCount);
			ppc.transitionToAvailable();
			availableContainers.add(ppc);
		}
		else
		{
			ppc.transitionToReady();
			readyContainers.add(ppc);
		}
		
		// Freeing the slot lets the next getContainerToProcess call pick a ready container.
		currentProcessingContainer = null;		
	}
	
	public LockedContainerResult getContainerToProcess(LockAquirer aquirer, String agent)
	{
		markModified();
		//(1) If a container is already being processed refresh its agent timestamp and return null
		//(2) Otherwise provide the first ready container that can be locked
		
		
		if(currentProcessingContainer != null)
		{
			currentProcessingContainer.setTimestampForAgent(agent);
			return null;
		}
		
		LockedContainerResult result = null;
		// Ready containers are tried in list order; the loop breaks right after the remove, so
		// removing while iterating by index does no harm.
		for(int i = 0; i < readyContainers.size(); i++)
		{
			PersistentPipelineContainer container = (PersistentPipelineContainer) readyContainers.get(i);
			result = aquirer.canAquireLock(container);
			if(result != null)
			{
				container.transitionToProcessing(agent);
				currentProcessingContainer = container;
				readyContainers.remove(container);
				if(logger.isDebugEnabled())
					logger.debug("Providing pipeline container for processing with id [{}] - storage id [{}]", container.getOid().getString(), this.getOid().getString());
				break;
			}				
		}
		
		return result;
	}
	
	public void getPipelineBasicInformation(PipelineReportEntry report)
	{
		fetch();
		report.availableCount = availableContainers.size();
		report.readyCount = readyContainers.size();
		report.pipelineName = pipelineName;
		if(currentProcessingContainer != null)
		{
			// The processing agent is reported only while a container is being processed.
			report.currentProcessingAgent = currentProcessingContainer.getProcessingAgent();
		}			
	}
	
	@SuppressWarnings("unchecked")
	public void checkInputContainerTimeouts(String storageName, PipelineReportEntry report)
	{
		markModified();
		// Expired containers are gathered first because containerReady removes them from
		// availableContainers, which would shift indexes during this loop.
		List<PersistentPipelineContainer> expired = new ArrayList<PersistentPipelineContainer>();
		for (int i=0;i<availableContainers.size();i++)
		{
			PersistentPipelineContainer container = (PersistentPipelineContainer) availableContainers.get(i);
			// Only USED containers can time out here; AVAILABLE ones are skipped.
			if(container.getCurrentState() == PipelineState.USED && container.hasTimedOutInState(storageName, this.maxTimeToLive) > 0)
			{
				expired.add(container);
			}			
		}
		
		//Move all expired containers to reporting entry and move to ready list
		for(PersistentPipelineContainer container : expired)
		{
			report.inputTimeoutCount += 1;
			containerReady(container);
		}		
	}

	public boolean checkProcessingTimeout(String pipelineName, int timeout, PipelineReportEntry report)
	{
		if(currentProcessingContainer != null)
		{
			// A positive value is the number of seconds overdue; the timeout is reported and true
			// returned, but the container is left in place.
			int secondsLate = currentProcessingContainer.hasTimedOutInState(pipelineName,timeout);
			if(secondsLate > 0)
			{
				report.reportProcessingTimeout(pipelineName, secondsLate);
				return true;
			}
		}
		return false;
	}

	public PersistentPipelineContainer getCurrentProcessingContainer()
	{
		return currentProcessingContainer;
	}
	
	private void assertPipelineNotFull() throws PlacementException
	{
		if(readyContainers.size() >= pipelineContainerLimit)
			throw PlacementException.PIPELINE_FULL(pipelineName, pipelineContainerLimit);
	}
	
	private long getThisOid()
	{
		// Zero means not cached yet.
		if(_thisOid == 0)
		{
			_thisOid = ObjectivityUtilities.getLongFromOid(this.getOid());
		}
		return _thisOid;		
	}
	
	private ooDBObj getStorageDB()
	{
		if(_database == null)
		{
			_database = getContainer().getDB();
		}
		return _database;		
	}
	
	private long getInitialContainerSize()
	{
		if(_containerSize == 0)
		{
			// 32 bytes of each page are left out of the calculation
			long objsPerPage = (getStorageDB().getPageSize()-32)  / PIPELINE_TASK_SIZE_BYTES;
			long pages = (highFlushCount / objsPerPage) + 1;
			_containerSize = pages;			
		}
		return _containerSize;		
	}
	
	public boolean isPipelineEmpty()
	{
		markModified();
		
		// Any container being processed or waiting in the ready list means the pipeline is not
		// empty.
		if(currentProcessingContainer != null || readyContainers.size() > 0)
			return false;
		
		for (int i=0;i<availableContainers.size();i++)
		{
			PersistentPipelineContainer container = (PersistentPipelineContainer) availableContainers.get(i);
			// Containers listed as available but not in state AVAILABLE, such as USED ones, count
			// as empty only if the container they refer to reports empty.
			if(container.getCurrentState() != PipelineState.AVAILABLE)
			{
				final PipelineContainer userContainer = (PipelineContainer) container.getContainerReference();
				if(!userContainer.ensureEmpty())
					return false;
			}
		}
		
		return true;
	}
	
}
