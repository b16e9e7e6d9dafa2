/*
 * Captures a persistent pipeline container in a handle: fromPipeline fills the inherited object
 * and id fields and reads the monitor and pipeline ids once, so the getters return those stored
 * values.
 */
package com.solnevia.impl.plugins.pwp.pipelining;

import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pwp.ObjectHandle;
import com.solnevia.impl.plugins.pwp.persistent.PersistentPipelineContainer;

public class PipelineHandle extends ObjectHandle {

	private long _monitorId;
	private long _pipelineId;
	
	public static PipelineHandle fromPipeline(PersistentPipelineContainer pipeline) {
		PipelineHandle phandle = new PipelineHandle();
		phandle._Obj = pipeline;
		phandle._ObjOid = ObjectivityUtilities.getIdForObject(pipeline);
		phandle._monitorId = pipeline.getMonitorId();
		phandle._pipelineId = pipeline.getPipelineId();
		return phandle;
	}

	public long getMonitorOid() {
		return _monitorId;
	}

	public long getPipelineOid() {
		return _pipelineId;
	}
}
