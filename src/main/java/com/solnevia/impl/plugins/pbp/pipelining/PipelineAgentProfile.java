package com.solnevia.impl.plugins.pbp.pipelining;

import com.objy.db.app.OneToOne;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooObj;

/**
 * Profile data for an agent, as maintained in the database used to monitor agents.
 */
public class PipelineAgentProfile extends ooObj {

	private ToOneRelationship reports;
	private String _agentId;
	private long _lastReportedTime;
	private long _lastTimeDiff;
	private String _exception;
	private long _exceptionTime;
	
	/**
	 *  Relationship between the {@code PipelineAgentProfile} and its reports.
	 *  
	 *  <div style='color:red'><b>This method is used internally by the API.</b></div>
	 */
	public static OneToOne reports_Relationship() 
	{
	    // Inverse of PipelineAgentReport.agent_Relationship: each names the other's field
	    // ("reports" and "agent"), so renaming either field means changing both declarations.
	    return new OneToOne("reports", "com.solnevia.impl.plugins.pbp.pipelining.PipelineAgentReport", "agent", (byte)1, (byte)1, false, false, (byte)0);
	}
	 
	
	
	/**
	 * The last reported time starts at the creation time and the diff at 0, so getLastTimeDiff
	 * returns 0 until setLastTimeDiff is called.
	 */
	public PipelineAgentProfile(String agentId) {
		
		_agentId = agentId;
		_lastReportedTime = System.currentTimeMillis();
		_lastTimeDiff = 0l;
	}
	
	/**
	 * Returns the agent's ID.
	 */
	public String getAgentId() {
		// Getters call fetch() before reading a persistent field so the stored value is loaded.
		fetch();
		return _agentId;
	}
	
	/**
	 * Returns the last time that the agent reported to the pipeline database
	 */
	public long getLastReportedTime() {
		fetch();
		return _lastReportedTime;
	}
	
	/**
	 * The difference in milliseconds between the last two reports.
	 */
	public long getLastTimeDiff() {
		fetch();
		return _lastTimeDiff;
	}
	
	public void setLastTimeDiff(long timeDiff) {
		// Setters call markModified() before writing so the change is saved with the object.
		markModified();
		_lastTimeDiff = timeDiff;
	}
	
	public void setLastReportedTime(long reportedTime) {
		markModified();
		_lastReportedTime = reportedTime;
	}
	
	/**
	 * Returns the exception, if any, that was reported for the agent.
	 */
	public String getException() {
		fetch();
		return _exception;
	}
	
	/**
	 * Sets the exception contained in the last agent report.
	 */
	public void setException(String exception) {
		// The exception time is reset on every call, including a call with null.
		markModified();
		_exception = exception;
		_exceptionTime = System.currentTimeMillis();
	}
	
	/**
	 * Returns the time when the exception was added to the profile.
	 */
	public long getExceptionTime() {
		fetch();
		return _exceptionTime;
	}
}
