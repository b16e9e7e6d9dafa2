/*
 * Tracks the containers of one pipeline through monitor objects held in two persistent lists, and
 * moves each monitor between states. availableContainers holds monitors that are either available
 * or in use by writers: createNewContainer adds them in chunks of five, and getInputContainer
 * hands out one whose lock can be taken. containerReady moves a monitor to readyContainers, either
 * when a writer calls it or when checkInputContainerTimeouts finds a used monitor past
 * maxTimeToLive. getContainerToProcess takes one ready monitor into
 * currentProcessingPipelineHandle, so only one container is processed at a time.
 * completeProcessing then returns it to the available list if its container is empty, or to the
 * ready list otherwise.
 */
package com.solnevia.impl.plugins.pwp.persistent;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pwp.PlacementException;
import com.solnevia.impl.plugins.pwp.pipelining.PipelineReportEntry;
import com.solnevia.impl.plugins.pwp.pipelining.PipelineState;
import com.solnevia.impl.plugins.pwp.tasking.LockAquirer;
import com.solnevia.impl.plugins.pwp.tasking.LockedObjectResult;
import com.objy.db.app.PlacementConditions;
import com.objy.db.app.ooObj;
import com.objy.db.util.ooTreeListX;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* <tt>PersistentPipeline</tt> - Class to represent a single pipeline for storing data that is to be propagated to a single storage
*/
public class PersistentPipeline extends ooObj
{
	private static final Logger logger = LoggerFactory.getLogger(PersistentPipeline.class);
	
	/**
	 * Container budget that the pipelines of one specification split between them;
	 * updateConfiguration derives each pipeline's share.
	 */
	private static final int MAXIMUM_PL_QUEUE_CONTAINERS = 64000;
	private static final int INPUT_CONTAINER_CHUNK_SIZE = 5;	//each time we need an input container, this is how many containers we'll make
	
	/**
	 * Appended to the storage name, so storage "S" gives pipeline "S-PL" and containers "S-PL-0",
	 * "S-PL-1" and so on.
	 */
	private static final String PIPELINE_NAME = "-PL";
	
	private static final Random _random = new Random();
	
	private String pipelineName = null;							//name of this pipeline
	private int pipelineContainerLimit = 0;						//maximum number of full containers on this pipeline
	private int currentContainerId;								//next available id for containers
	/**
	 * Monitor of the single container being processed, or null when there is none; while it is
	 * set, it sits in neither list.
	 */
	private PersistentPipelineStateMonitor currentProcessingPipelineHandle = null;
	
    private ooTreeListX availableContainers = null;				//the list of monitor objects for mixable containers
    private ooTreeListX readyContainers = null;					//the list of monitor objects for pipeline states that should be mixed again
    
    //configuration settings copied from the pipeline specification
    private int lowFlushCount;
    private int highFlushCount;
    private int maxTimeToLive;
        
	/**
	 * Cached long form of this object's id; 0 means it has not been computed yet, see getThisOid.
	 */
	private transient long _thisOid;  
	  
    public PersistentPipeline(String storageName)
    {
    	pipelineName = storageName + PIPELINE_NAME;
    }
	
	/**
	 * Creates both lists, which start null, so this must run before any method that reads them;
	 * the configuration is then copied from the specification.
	 */
	public void initialize(PersistentPipelineSpecification pipeline)
	{
		markModified();
		this.availableContainers = new ooTreeListX();
		this.cluster(availableContainers);
		this.readyContainers = new ooTreeListX();
		this.cluster(readyContainers);
		this.updateConfiguration(pipeline);
	}
	
	public void updateConfiguration(PersistentPipelineSpecification pipeline)
	{
		markModified();
		lowFlushCount = pipeline.getLowFlushCount();
		highFlushCount = pipeline.getHighFlushCount();
		maxTimeToLive = pipeline.getMaxTimeToLive();
		// Reserves one container per pipeline and divides the rest with integer division: with 4
		// pipelines the limit is (64000 - 4) / 4 = 15999 ready containers.
		this.pipelineContainerLimit = (MAXIMUM_PL_QUEUE_CONTAINERS - pipeline.getPipelineCount()) / pipeline.getPipelineCount();
	}
    
    public LockedObjectResult getInputContainer(LockAquirer lockAquirer)
    {
    	fetch();
    	int size = availableContainers.size();
    	// With no monitors there is nothing to lock, so null is returned without drawing a random
    	// start.
    	if ( size == 0 ) {
    		return null;
    	}
    	// With size 5 and a draw of -13, -13 % 5 is -3 and abs gives 2, so successive calls do not
    	// all begin at the first monitor.
    	int startIndex = Math.abs(_random.nextInt() % size);	//scrambled starting point
    	int i = startIndex;
    	LockedObjectResult result = null;
    	
    	//iterate through the list starting at 'i' and looking for an unlocked available container
    	//return the first available container
    	do {
    		// i keeps growing and is reduced modulo size, so from start 2 with size 5 the slots
    		// tried are 2, 3, 4, 0 and 1, and the loop ends when it comes back to 2.
    		PersistentPipelineStateMonitor monitor = (PersistentPipelineStateMonitor)availableContainers.get(i%size);
    		// Only a monitor whose container lock is granted is marked used and returned; monitors
    		// whose lock is refused are skipped.
    		if ( (result = lockAquirer.canAquireLock(monitor.getPipelineContainerId())) != null ) {
    			monitor.transitionToUsed();
	    		if ( logger.isDebugEnabled() ) {
    	    		logger.debug("Providing pipeline state handle for use with id [{}] - pipeline id [{}]", 
    	    					  			ObjectivityUtilities.getOidForObject(monitor).getString(), 
    	    					  			ObjectivityUtilities.getOidFromLong(getThisOid()).getString());
    			}
    			return result;
        	}
    	} while ( ++i%size != startIndex );
    	
    	//unable to locate an available container
    	return null;
    }
    
    public long createNewContainer()
    {
    	markModified();
    	// Throws PIPELINE_FULL once the ready list has reached the limit, before any container is
    	// made.
    	assertPipelineNotFull();
    	
    	PersistentPipelineStateMonitor lastCreated = null;
    	for (int i=0; i<INPUT_CONTAINER_CHUNK_SIZE; i++) {
        	// Ids come from a persistent counter that each call advances by five, so container
        	// names stay unique across calls.
        	int containerId = currentContainerId++;
        	String containerName = pipelineName + "-" + containerId;
        	if ( logger.isDebugEnabled() ) {
        		logger.debug("Adding container {} to pipeline {}", containerId, pipelineName);
        	}
        	PersistentPipelineStateMonitor handle = new PersistentPipelineStateMonitor(containerName,this.getThisOid());
            handle.persist(new PlacementConditions(null, this));
            handle.initialize(this.highFlushCount, this.lowFlushCount, maxTimeToLive);
    		availableContainers.add(handle);
    		lastCreated = handle;
    	}
    	
    	//the last created handle goes to the caller - the others stay available
    	lastCreated.transitionToUsed();
    	
    	// The other four monitors stay available for later getInputContainer calls; all five,
    	// including the returned one, remain in availableContainers.
    	return lastCreated.getPipelineContainerId();
    }
    
    /**
     * The state always becomes ready, and the lists are then reconciled: a monitor in the
     * available list moves to the ready list, one already in the ready list is left alone, and one
     * in neither list is only logged, along with both lists at debug level.
     */
    public void containerReady(PersistentPipelineStateMonitor handle)
    {
    	markModified();
		handle.transitionToReady();
		if ( availableContainers.contains(handle) ) {
	    	if ( logger.isDebugEnabled() ) {
	    		logger.debug("Moving ready handle with id [{}] - pipeline id [{}]", 
	    					  			ObjectivityUtilities.getOidForObject(handle).getString(), 
	    					  			ObjectivityUtilities.getOidFromLong(getThisOid()).getString());
			}
			availableContainers.remove(handle);
			readyContainers.add(handle);
		}
		else if ( readyContainers.contains(handle) ) {

			if ( logger.isDebugEnabled() ) {
	    		logger.debug("Ready container with id [{}] in storage id [{}] already in ready list, ignoring", 
	    					  			ObjectivityUtilities.getOidForObject(handle).getString(), 
	    					  			ObjectivityUtilities.getOidFromLong(getThisOid()).getString());
			}
			
		} else {
			
			logger.warn("Ready container not found in expected pipeline {}", pipelineName);
			logger.debug("Ready container id [{}] - pipeline id [{}]", 
							ObjectivityUtilities.getOidForObject(handle).getString(), 
							ObjectivityUtilities.getOidFromLong(getThisOid()).getString());
			
	    	ListIterator<PersistentPipelineStateMonitor> it = availableContainers.listIterator();
	    	while ( it.hasNext() ) {
	    		PersistentPipelineStateMonitor	h = it.next();
	    		logger.debug("\tlisting Avaliable container id [{}]", ObjectivityUtilities.getOidForObject(h).getString());
	    	}
	    	ListIterator<PersistentPipelineStateMonitor> it2 = readyContainers.listIterator();
	    	while ( it2.hasNext() ) {
	    		PersistentPipelineStateMonitor	h = it2.next();
	    		logger.debug("\tlisting Ready container id [{}]", ObjectivityUtilities.getOidForObject(h).getString());
	    	}
		}
    }
    
    public int getReadyForProcessingCount()
    {
    	fetch();
    	// Reports 0 while a container is being processed, because getContainerToProcess hands out
    	// nothing until completeProcessing frees the slot.
    	if ( (currentProcessingPipelineHandle != null)
    		 || (readyContainers.size() == 0) ) {
    		return 0;
    	}
    	return readyContainers.size();
    }
    
    /**
     * A container that is null or not empty goes back on the ready list to be processed again;
     * only an empty one is checked against the flush counts and reused as available. In both cases
     * the processing slot is freed.
     */
    public void completeProcessing(PersistentPipelineContainer container, PersistentPipelineStateMonitor handle)
    {
    	markModified();
    	if ( container != null &&
    		 container.ensureEmpty() ) {
			container.checkConfiguration(this.highFlushCount, this.lowFlushCount);
			//if we are going to keep this container, return it to the available state
			handle.transitionToAvailable();
			availableContainers.add(handle);
    	} else {
    		logger.debug("Completed processing pipeline container, but container {} is not empty.",ObjectivityUtilities.getOidFromLong(handle.getPipelineContainerId()).getString());
    		handle.transitionToReady();
    		readyContainers.add(handle);
    	}
		currentProcessingPipelineHandle = null;
    }
        
    public LockedObjectResult getContainerToProcess(LockAquirer lockAquirer, String agent)
    {
    	markModified();
    	
    	// A second agent calling while a container is in processing gets null, and its name is
    	// stamped on the current monitor.
    	if ( currentProcessingPipelineHandle != null ) {
    		//a container is already being processed - record the agent's timestamp on it
    		currentProcessingPipelineHandle.setTimestampForAgent(agent);
    		return null;
    	}
    	
    	LockedObjectResult result = null;
    	
    	// Ready monitors are tried in list order, unlike the random start used for input
    	// containers.
    	for (int i=0; i<readyContainers.size(); i++) {
    		PersistentPipelineStateMonitor handle = (PersistentPipelineStateMonitor)readyContainers.get(i);
    		logger.debug("Attempting to process pipeline handle {}", ObjectivityUtilities.getOidForObject(handle).getString());
    		if ( (result = lockAquirer.canAquireLock(handle.getPipelineContainerId(), 1)) != null ) {
    			handle.transitionToProcessing(agent);
    			currentProcessingPipelineHandle = handle;
    			// Removing at the live loop index is harmless here because the method returns
    			// straight after.
    			readyContainers.remove(handle);
	    		if ( logger.isDebugEnabled() ) {
	        		logger.debug("Providing pipeline handle for processing with id [{}] - pipeline id [{}]",
	        						ObjectivityUtilities.getOidForObject(handle).getString(), 
	        						ObjectivityUtilities.getOidFromLong(getThisOid()).getString());
				}
    			return result;
    		}
    	}
    	//not available to process for us
    	return result;
    }
    
    public void getPipelineBasicInformation(PipelineReportEntry reportEntry)
    {
    	fetch();
    	// The available count includes monitors in use by writers, because both kinds share this
    	// list.
    	reportEntry.availableCount = availableContainers.size();
    	reportEntry.readyCount = readyContainers.size();
		reportEntry.containerName = pipelineName;   
		//add information on the container currently being processed
		if ( this.currentProcessingPipelineHandle != null ) {
	    	reportEntry.currentProcessingAgent = currentProcessingPipelineHandle.getProcessingAgent();
		}
    }
    
    public void checkInputContainerTimeouts(String agent, PipelineReportEntry reportEntry)
    {
    	markModified();
    	// Timed-out monitors are gathered first and moved afterwards, because containerReady
    	// removes from availableContainers and would shift the indexes being scanned.
    	ArrayList<PersistentPipelineStateMonitor> containers = new ArrayList<PersistentPipelineStateMonitor>();
    	//build a list of the handles in need to moving to the ready state
    	for (int i=0; i<availableContainers.size(); i++) {
    		PersistentPipelineStateMonitor handle = (PersistentPipelineStateMonitor)availableContainers.get(i);
    		// Only used monitors are checked against maxTimeToLive; available ones stay where they
    		// are without a deadline.
    		if ( handle.getCurrentState() == PipelineState.USED ) {
	    		if ( handle.hasTimedOutInState(agent, maxTimeToLive) > 0 ) {
	    			containers.add((PersistentPipelineStateMonitor)availableContainers.get(i));
	    		}
    		}
    	}
    	//move each timed out container into the ready state
    	for (PersistentPipelineStateMonitor handle : containers) {
    		reportEntry.inputTimeoutCount++;
    		this.containerReady(handle);
    	}
    }
    
    public boolean checkProcessingTimeout(String agent, int maxTimeInProcessing, PipelineReportEntry reportEntry)
    {
    	// A timeout is only reported; the monitor stays current until completeProcessing releases
    	// it.
    	if ( currentProcessingPipelineHandle != null ) {
	    	int timeoutValue = currentProcessingPipelineHandle.hasTimedOutInState(agent, maxTimeInProcessing);
	    	if ( timeoutValue > 0 ) {
	    		reportEntry.reportProcessingTimeout(agent, timeoutValue);
	    		return true;
			}
    	}
    	return false;
    }
    
    public PersistentPipelineStateMonitor getCurrentProcessingContainer()
    {
    	fetch();
    	return currentProcessingPipelineHandle;
    }
    
    private long getThisOid()
    {
    	if ( _thisOid == 0 ) {
    		_thisOid = ObjectivityUtilities.getLongFromOid(this.getOid());
    	}
    	return _thisOid;
    }
    
    private void assertPipelineNotFull() throws PlacementException
    {
    	// Only ready containers count toward the limit; available and used ones do not.
    	if ( readyContainers.size() >= pipelineContainerLimit ) {
    		throw PlacementException.PIPELINE_FULL(this.pipelineName, this.pipelineContainerLimit);
    	}
    }
    
	/**
	 * Empty means nothing is being processed, nothing is ready, and the container of every monitor
	 * that is not available is empty; containers of available monitors are not checked.
	 */
	public boolean isPipelineEmpty()
	{
		markModified();
		if ( currentProcessingPipelineHandle != null || readyContainers.size() > 0 ) {
			return false;
		}
		for (int i=0; i<availableContainers.size(); i++) {
            PersistentPipelineStateMonitor monitor = (PersistentPipelineStateMonitor)availableContainers.get(i);
			if ( monitor.getCurrentState() != PipelineState.AVAILABLE ) {
				if ( !monitor.getPipelineReference(getSession()).ensureEmpty() ) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * An available monitor whose container still holds data is switched to used, which makes it
	 * subject to checkInputContainerTimeouts and so moves it to ready once it times out.
	 */
	public void recoverAvailableContainers(String agent)
	{
		fetch();
		for (int i=0; i<availableContainers.size(); i++) {
            PersistentPipelineStateMonitor monitor = (PersistentPipelineStateMonitor)availableContainers.get(i);
			if ( monitor.getCurrentState() == PipelineState.AVAILABLE ) {
				PersistentPipelineContainer container = monitor.getPipelineReference(getSession());
				if ( !container.ensureEmpty() ) {
		    		logger.debug("Recovering available pipeline container {} - agent {}",ObjectivityUtilities.getOidForObject(container).getString(),agent);
					monitor.transitionToUsed();
				}
			}
		}
	}
	
	/**
	 * Maps a container id onto a pipeline slot by remainder: id 7 with 3 handles gives index 1.
	 */
	public static int getPipelineIndexByContainerNumber(int containerId, long [] pipelineHandles)
	{
		return containerId % pipelineHandles.length;
	}
}
