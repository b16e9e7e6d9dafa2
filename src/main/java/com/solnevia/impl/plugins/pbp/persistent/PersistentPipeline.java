/*
 * Keeps one pipeline's persistent state: its name, a timestamp string recording which agent has it
 * checked out, and a serialized Bloom filter of vertex ids. An agent that passes
 * canCheckInForProcessing checks in, takes queued containers together with the filter through
 * getWorkToProcess, then calls completeProcessing, which stores the filter and releases the
 * checkout. attemptProcessingRecovery releases a checkout that has run too long. isPipelineEmpty
 * queries for PipelineTask objects that still reference this pipeline.
 */
package com.solnevia.impl.plugins.pbp.persistent;

import com.google.common.hash.BloomFilter;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineAgentHandle;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineContainerHandle;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineHandle;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineQueue;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineReportEntry;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineTask;
import com.solnevia.impl.plugins.pbp.pipelining.tasks.RepresentFunnel;
import com.solnevia.tasking.RepresentVertexId;
import com.objy.db.app.OneToOne;
import com.objy.db.app.Session;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooObj;
import com.objy.db.internal.Query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistentPipeline extends ooObj {

	private String pipelineName = null;
	private ToOneRelationship tasks;
	private String timeStamp = "";
	private String bloomFilter;
	private transient long _thisOid;
	private transient BloomFilter<RepresentVertexId> _filter = null;
	private static final Logger logger = LoggerFactory.getLogger(PersistentPipeline.class);
	/**
	 * Suffix appended to the given name, so the name "db1" becomes "db1-PL".
	 */
	private static final String PIPELINE_NAME = "-PL";
	
	public PersistentPipeline (String name) {
		this.pipelineName = name + PIPELINE_NAME;
	}
	
	public void initialize (PersistentPipelineSpecification spec) {
		
	}

	public PipelineHandle getWorkToProcess(Session session, PipelineQueue queue, long maxContainers, int vertexCountForDB) throws Exception {
		PipelineHandle result = null;
		
		long count = 0;
		
		// Take up to maxContainers containers from the queue without blocking
		List<PipelineContainerHandle> containers = new ArrayList<PipelineContainerHandle>();
		// Polls without waiting and stops at the first empty poll. For example, maxContainers 3
		// with two queued containers yields a handle holding two, and maxContainers 0 yields an
		// empty list.
		while (count < maxContainers) {
			PipelineContainerHandle cont = queue.poll();
			if (null != cont) {
				containers.add(cont);
				count++;
				continue;
			} else {
				break;
			}
		}
		// The filter is null when none is cached and vertexCountForDB is 0 or less.
		result = new PipelineHandle(getThisOid(), containers, getBloomFilterForPipeline(vertexCountForDB));
		return result;
	}
	
	/**
	 * Checks whether the agent may process this pipeline, i.e. no other agent is processing it.
	 * 
	 * @param agent Name for the agent
	 */
	public boolean canCheckInForProcessing(String agent) {
		String proc = getProcessingAgent();
		if (null != proc) {
			if (!proc.equals(agent)) {
				logger.trace("Agent [{}] is trying to check in for pipeline [{}] which is in use by {}.", agent, ObjectivityUtilities.getOidFromLong(getThisOid()).getString(), proc);
			}
		}
		
		// The pipeline is free when no agent is recorded; otherwise only the recorded agent may
		// check in again. For example, timeStamp "a1[42]" admits "a1" and refuses "a2".
		return ((null == proc) ? true : proc.equals(agent));
	}
	public void checkInForProcessing(String agent) {
		setTimestampForAgent(agent);
	}
	public void completeProcessing(String agent, BloomFilter<RepresentVertexId> edgeVertexFilter) throws Exception {
		// The filter is saved before the ownership check, so it is stored even when the checkout
		// was already released or taken by another agent.
		saveBloomFilterToPipeline(edgeVertexFilter);
		// clear the timestamp completely
		if (canCheckInForProcessing(agent)) {
			clearAllTimestamps();
		} else {
			logger.warn("Agent [{}] complete processing on a recovered pipeline [{}].", agent, ObjectivityUtilities.getOidFromLong(getThisOid()).getString());
		}
	}

	public BloomFilter<RepresentVertexId> getBloomFilterForPipeline(int vertexCountForDB) throws Exception {
		// The filter is loaded once per in-memory object and then served from the transient cache.
		if (null == this._filter && vertexCountForDB > 0) {
			fetch();
			if (null == this.bloomFilter) {
				// With no stored filter yet, a new Guava filter is sized for vertexCountForDB
				// expected insertions.
				this._filter = BloomFilter.create(new RepresentFunnel(), vertexCountForDB);
				logger.debug("Created Bloom Filter for pipeline {}", ObjectivityUtilities.getOidFromLong(getThisOid()).getString());
			} else {
				// ISO-8859-1 maps each byte value from 0 to 255 to exactly one char and back, so
				// the Java-serialized bytes survive being kept in a String field.
				ByteArrayInputStream bin = new ByteArrayInputStream(this.bloomFilter.getBytes(StandardCharsets.ISO_8859_1));
				ObjectInputStream in = new ObjectInputStream(bin);
				this._filter = (BloomFilter<RepresentVertexId>) in.readObject();
				in.close();
			}
		}
		return this._filter;
	}
	
	public void saveBloomFilterToPipeline(BloomFilter<RepresentVertexId> filter) throws Exception {
		if (null != filter) {
			markModified();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bout);
			out.writeObject(filter);
			out.close();
			this.bloomFilter = bout.toString("ISO-8859-1");
		}		
	}
	/**
	 * <p>
	 * Fills the report entry with the pipeline name and its current processing agent.
	 * </p>
	 * 
	 * @param info	Report entry for accumulating information about the Pipeline.
	 * @param handle	Handle of the agent, used for reporting its last error
	 */
	public void getPipelineBasicInformation(PipelineReportEntry info, PipelineAgentHandle handle) {
		//Retrieve the pipeline and get its name
		fetch();
		
		info.containerName = this.pipelineName;
		String currentProcessingAgent = getProcessingAgent();
		if (null != currentProcessingAgent) {
			info.currentProcessingAgent = currentProcessingAgent;
			if (null != handle && null != handle.getLastException()) {
				info.agentError = handle.getLastException();
			}
			// An active agent with no containers counted is reported as a failure that names that
			// agent.
			if (info.containerCount == 0) {
				info.succeeded = false;
				info.error = new Exception("Pipeline in process by " + currentProcessingAgent + ".");
			}
		}
	}
	/**
	 * <p>
	 * Time out the pipeline just for this agent.
	 * </p>
	 * 
	 * @param agent		Name for the agent
	 * @param timeout	Interval to use to check
	 * @param entry		Report entry
	 */
	public void attemptProcessingRecovery(String agent, int timeout, PipelineReportEntry entry) {
		try {
			entry.reportProcessingTimeout(agent, timeout);
			// Clears the whole timestamp string, so whichever agent held the pipeline is released.
			// Any failure in reporting or clearing goes to the entry instead of propagating.
			clearAllTimestamps();
		} catch (Exception e) {
			entry.recoveryFailed(e);
		} 
		
	}
	
	private String getProcessingAgent() {
		String result = null;
		
		fetch();
		// The agent is the text before the first '['. With several appended entries only the first
		// agent is returned, and an empty string gives null.
		int i = this.timeStamp.indexOf('[');

		if (-1 != i) {
			result = this.timeStamp.substring(0, i);
		}
		
		return result;
	}

	private void setTimestampForAgent(String agentName) {
		fetch();
		// Appends "agent[now]" only if the name is not already present as a substring, so a
		// repeated check-in keeps the first time.
		if (this.timeStamp.indexOf(agentName) == -1) {
			markModified();
			StringBuilder bldr = new StringBuilder(this.timeStamp);
			long now = ObjectivityUtilities.getTimeStamp();
			bldr.append(agentName);
			bldr.append('[');
			bldr.append(Long.toString(now));
			bldr.append(']');
			this.timeStamp = bldr.toString();
		}
	}
	private long getThisOid() {
		// 0 means the cached oid has not been computed yet.
		if (0 == _thisOid) {
			_thisOid = ObjectivityUtilities.getLongFromOid(getOid());
		}
		return _thisOid;
	}
	
	public boolean isPipelineEmpty() {
		// Matches PipelineTask objects whose pipeline field holds this pipeline's oid; if there
		// are none, the pipeline is empty.
		Query qry = new Query(PipelineTask.class.getName(), "pipeline == " + ObjectivityUtilities.getOidFromLong(getThisOid()).getString());
		@SuppressWarnings("unchecked")
		Iterator<PipelineTask> tasks = (Iterator<PipelineTask>) qry.execute();
		return !tasks.hasNext();
	}
	
	private void clearAllTimestamps() {
		markModified();
		this.timeStamp = "";
	}
	
	public static OneToOne tasks_Relationship() {
		OneToOne r = new OneToOne("tasks", "com.solnevia.impl.plugins.pbp.pipelining.PipelineTask", "pipeline", (byte) 3, (byte) 3, false, false, (byte) 0);
		return r;
	}
	public static int getPipelineIndexByContainerNumber(int clusterNumber, long[] pipelineOids) {
		// Spreads clusters over the pipelines by remainder; for example, clusterNumber 7 with 3
		// pipelines gives index 1. pipelineOids must be non-empty, and Java's % keeps the sign of
		// a negative clusterNumber.
		int containerNumber = clusterNumber % pipelineOids.length;
		return containerNumber;
	}	
}
