package com.solnevia.impl.plugins.pbp.pipelining;

import java.io.IOException;

import javax.management.InstanceNotFoundException;

/**
 * Every operation declares IOException and InstanceNotFoundException, so callers must handle both
 * even for a plain state read.
 */
public interface PipelineAgentMXBean {

	AgentState getState() throws IOException, InstanceNotFoundException;
	
	void stop() throws IOException, InstanceNotFoundException;
	
	void start() throws IOException, InstanceNotFoundException;
	
	PipelineAgentConfig getConfiguration() throws IOException, InstanceNotFoundException;
	
	void setConfiguration(PipelineAgentConfig config) throws IOException, InstanceNotFoundException;
	
	/**
	 * Possible current states that an agent process can have in its lifecycle:
	 */
	public enum AgentState {
		
		/**
		 * Agent has not been initialized yet or is being initialized
		 */
		CONNECTING,
		
		/**
		 * Agent is periodically checking the pipeline databases
		 */
		MONITORING,
		
		/**
		 * Agent is issuing tasks to a pipeline
		 */
		PROCESSING,
		
		/**
		 * Agent is closing the task submission threads on a pipeline
		 */
		COMPLETING,
		
		/**
		 * Agent is stopped
		 */
		STOPPED,
		
		/**
		 * Agent process is in an unknown state
		 */
		IDLE
	}
}
