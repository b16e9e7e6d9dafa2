/*
 * Records the state of one pipeline and, for each agent, when that agent was first stamped in that
 * state. initialize creates the pipeline's container near this monitor and keeps its id, and
 * getPipelineReference loads that container lazily. Each transition stores the new state and wipes
 * all agent stamps. transitionToProcessing then stamps the given agent, and hasTimedOutInState
 * stamps an agent on its first call and reports elapsed time afterwards.
 */
package com.solnevia.impl.plugins.pwp.persistent;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pwp.pipelining.PipelineState;
import com.objy.db.app.PlacementConditions;
import com.objy.db.app.Session;
import com.objy.db.app.ooObj;

public class PersistentPipelineStateMonitor extends ooObj
{
	/**
	 * Holds the ordinal of a PipelineState; getCurrentState maps it back through values().
	 */
	private short currentState = 0;
	/**
	 * Holds concatenated "agent[millis]" entries, for example "a1[1000]a2[1500]".
	 */
	private String timeStamp = "";
	
    private String containerName;
	
    // the id of the pipeline container
    private long pipelineContainerOid;

	// id of the pipeline
	private long pipelineOid;
	
	// maximum time in ms
	private int maxTimeToLive;
	
    private transient PersistentPipelineContainer _pipelineContainer;
	private transient long _thisOid;
	
	public PersistentPipelineStateMonitor(String containerName, long pipelineId)
	{
		super();
		currentState = (short) PipelineState.AVAILABLE.ordinal();
		timeStamp = "";
		this.containerName = containerName;
		this.pipelineOid = pipelineId;
	}
	
	public long initialize(int taskLimit, int taskThreshold, int maxTimeToLive)
	{
		markModified();
		this.maxTimeToLive = maxTimeToLive;
		// Passes this monitor's own oid as the container's monitor id.
		_pipelineContainer = new PersistentPipelineContainer(pipelineOid,this.getThisOid(), taskLimit,taskThreshold);
		// associate the container to this monitor and persist it
		PlacementConditions pc = new PlacementConditions(null,this);
		_pipelineContainer.persist(pc);	
		pipelineContainerOid = ObjectivityUtilities.getIdForObject(_pipelineContainer);
		return pipelineContainerOid;
	}
	
	public long getPipelineContainerId()
	{
		fetch();
		return pipelineContainerOid;
	}
	
	public long getPipelineId()
	{
		fetch();
		return pipelineOid;
	}
	  
	public PersistentPipelineContainer getPipelineReference(Session localSession)
	{
		// The result is cached in a transient field, so later calls return the first result
		// whatever session they pass.
		if (_pipelineContainer == null) _pipelineContainer = (PersistentPipelineContainer) ObjectivityUtilities.getObjectFromLong(localSession,pipelineContainerOid);
		return _pipelineContainer;
	}
	
	public PipelineState getCurrentState()
	{
		fetch();
		return PipelineState.values()[currentState];
	}
	
	public void transitionToAvailable()
	{
		setCurrentState(PipelineState.AVAILABLE);
	}
	
	public void transitionToReady()
	{
		setCurrentState(PipelineState.READY);
	}
	
	public void transitionToUsed()
	{
		setCurrentState(PipelineState.USED);
	}
	
	public void transitionToProcessing(String agent)
	{
		setCurrentState(PipelineState.PROCESSING);
		setTimestampForAgent(agent);
	}
	
	private void clearAllTimestamps()
	{
		timeStamp = "";
	}
	
	/**
	 * Clearing the stamps restarts timing for every agent on each transition.
	 */
	private void setCurrentState(PipelineState state)
	{
		markModified();
		clearAllTimestamps();
		currentState = (short) state.ordinal();
	}
	
	public String getProcessingAgent()
	{
		fetch();
		String agent = null;
		if (getCurrentState() == PipelineState.PROCESSING)
		{
			// The text before the first '[' is the agent; for example, "a1[1000]" gives "a1".
			int k = timeStamp.indexOf('[');
			if (k != -1) agent = timeStamp.substring(0, k);
		}
		return agent;
	}
	
	/**
	 * The first call for an agent stamps the current time and returns -1. Later, with stamp 1000,
	 * now 1600 and timeout 500, it returns 600; it returns -1 while the elapsed time is below the
	 * timeout.
	 */
	public int hasTimedOutInState(String agent, long timeout)
	{
		long lagTime = checkTimeInStateForAgent(agent);
		return (lagTime >= timeout) ? (int) lagTime : -1;
	}
	
	/**
	 * Returns the time elapsed since the agent's recorded timestamp, or records the current
	 * time for the agent and returns -1 if none was recorded yet.
	 */
	private long checkTimeInStateForAgent(String agent)
	{
		markModified();
		StringBuilder sb = new StringBuilder(timeStamp);
		long currentTime = ObjectivityUtilities.getTimeStamp();
		int k = indexOfAgent(agent);
		if (k != -1)
		{
			// k is the start of the agent's name, and skipping the name and '[' reaches the
			// digits. For "a1[1000]", k becomes 3 and ']' sits at 7, giving "1000".
			k += agent.length() + 1;
			int timeLocation = timeStamp.indexOf(']',k);
			long agentTimeStamp = Long.parseLong(timeStamp.substring(k, timeLocation));
			return currentTime - agentTimeStamp;
		}
		sb.append(agent);
		sb.append('[');
		sb.append(Long.toString(currentTime));
		sb.append(']');
		timeStamp = sb.toString();
		return -1;
	}
	
	public void setTimestampForAgent(String agent)
	{
		fetch();
		int k = indexOfAgent(agent);
		if (k == -1)
		{
			markModified();
			StringBuilder sb = new StringBuilder(timeStamp);
			long currentTime = ObjectivityUtilities.getTimeStamp();
			sb.append(agent);
			sb.append('[');
			sb.append(Long.toString(currentTime));
			sb.append(']');
			timeStamp = sb.toString();
		}
	}
	
	/**
	 * Returns the start of the agent's whole "agent[" entry in timeStamp, or -1 if absent.
	 */
	private int indexOfAgent(String agent)
	{
		// The leading "]" lets the first entry match, and the "]" and "[" around the name stop "a"
		// from matching inside "ba[" or "ab[". An index in the prefixed string equals the agent's
		// index in timeStamp.
		return ("]" + timeStamp).indexOf("]" + agent + "[");
	}
	
	private long getThisOid()
	{
		// Zero marks the oid as not yet computed.
		if (_thisOid == 0) _thisOid = ObjectivityUtilities.getLongFromOid(this.getOid());
		return _thisOid;
	}
	
}
