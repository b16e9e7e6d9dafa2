package com.solnevia.impl.plugins.adp.persistent;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.adp.pipelining.PipelineState;
import com.objy.db.app.storage.ooContObj;

/**
 * This persistent class represents a pipeline container.  It defines the physical container that represents a pipeline and captures the
 * state of the pipeline.
 *
 */
public class PersistentPipelineContainer extends PersistentContainer
{
    private short currentState;
    private String timeStamp;
    
	public PersistentPipelineContainer(ooContObj cont, long containerNumber)
	{
	    super(cont, containerNumber);
	    currentState = (short)PipelineState.AVAILABLE.ordinal();
	    timeStamp = "";	    
	}
	
	/**
	 * The state is stored as the enum ordinal, so reordering or inserting PipelineState constants
	 * changes the meaning of every stored pipeline container.
	 */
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
	
    public void transitionToProcessing(final String ipAddress)
    {
        // The state must be set before the timestamp, because setCurrentState clears all
        // timestamps and would erase the one just recorded.
        setCurrentState(PipelineState.PROCESSING);
        setTimestampForAgent(ipAddress);
    }
    
	private void clearAllTimestamps()
	{
	    timeStamp = "";
	}
	
	private int indexOfAgent(final String agentId)
	{
	    String key = agentId + "[";
	    int index = timeStamp.indexOf("]" + key);
	    return timeStamp.startsWith(key) ? 0 : (index == -1 ? -1 : index + 1);
	}
	
	/**
	 * Every transition wipes all recorded agent timestamps, so timers in the new state always
	 * start from scratch.
	 */
	private void setCurrentState(final PipelineState state)
	{
        markModified();
        clearAllTimestamps();    
        currentState = (short)state.ordinal();
	}
	
	/**
	 * Returns the text before the first '[' while PROCESSING, e.g. "agentA[5000]" gives "agentA";
	 * otherwise null.
	 */
	public String getProcessingAgent()
	{
	    fetch();
	    String agent = null;
	    if (getCurrentState() == PipelineState.PROCESSING)
	    {
	        int index = timeStamp.indexOf('[');
	        if (index != -1)
	        {
	            agent = timeStamp.substring(0, index);
	        }
	    }
	    return agent;
	}

	/**
	 * Returns -1 while under the limit, or the elapsed time once it reaches maxTimeLimit. The
	 * first call for an agent only starts its timer, so it returns -1.
	 */
	public int hasTimedOutInState(final String agentId, final long maxTimeLimit)
	{
	    int retTime = -1;
	    
	    long timeInState = checkTimeInStateForAgent(agentId);
	    if (timeInState >= maxTimeLimit)
	    {
	        retTime = (int)timeInState;
	    }
	    
	    return retTime;
	}

	/**
	 * Returns the time the given agent has spent in the current state.  If no timestamp is recorded
	 * for the agent yet, one is recorded now and -1 is returned.
	 * 
	 * @param agentId - agent that is responsible for the given state
	 * @return elapsed time since the agent's timestamp, or -1 if the timer was just started
	 */
	private long checkTimeInStateForAgent(final String agentId)
	{
        markModified();
        
        StringBuilder builder = new StringBuilder(timeStamp);
        
        long currentTimeStamp = ObjectivityUtilities.getTimeStamp();
        long returnTime = -1;
        
        int startIndex = indexOfAgent(agentId);
        if (startIndex != -1)
        {
            // Skips the agent id and its '['. For "agentA[5000]", 0 + 6 + 1 = 7 and the ']' is at
            // 11, so "5000" is parsed; a current time of 5400 yields 400.
            startIndex += agentId.length() + 1;
            int endIndex = timeStamp.indexOf(']', startIndex);
            
            String old = timeStamp.substring(startIndex, endIndex);
            long oldTimeStamp = Long.parseLong(old);
            returnTime = currentTimeStamp - oldTimeStamp;
        }
        else
        {
            builder.append(agentId);
            builder.append('[');
            builder.append(Long.toString(currentTimeStamp));
            builder.append(']');           
            timeStamp = builder.toString();
        }
      
        return returnTime;
	}

	/**
	 * Writes only when the agent has no entry yet, so repeated calls keep the original start time.
	 */
	public void setTimestampForAgent(final String agentId)
	{
	    fetch();
	    if (indexOfAgent(agentId) == -1)
	    {
	        markModified();
	        StringBuilder builder = new StringBuilder(timeStamp);	         
	        long currentTimeStamp = ObjectivityUtilities.getTimeStamp();
	        builder.append(agentId);
	        builder.append('[');
	        builder.append(Long.toString(currentTimeStamp));
	        builder.append(']');          
	        timeStamp = builder.toString();
	    }
	}
}
