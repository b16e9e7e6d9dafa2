/*
 * Holds one database's pipeline ids under a group name and chooses, per container number, which of
 * those pipelines handles that container. The pipeline array is stored and returned as the same
 * reference that was passed in. A null array means pipelining is not enabled for that database.
 */
package com.solnevia.impl.plugins.pbp.pipelining;

import com.solnevia.impl.plugins.pbp.PlacementException;
import com.solnevia.impl.plugins.pbp.persistent.PersistentPipeline;

public class DatabasePipelineRecord {
	
	private String _groupName = null;
	private int _databaseNumber = 0;
	private long[] _pipelineIds = null;

	public DatabasePipelineRecord(final String groupName, final int databaseNumber, final long[] pipelineIds) {
		_groupName = groupName;
		_databaseNumber = databaseNumber;
		_pipelineIds = pipelineIds;
	}
	

	public String getGroup() {
		return _groupName;
	}


	public int getDatabaseNumber() {
		return _databaseNumber;
	}

	public long[] getPipelineIds() {
		return _pipelineIds;
	}
	
	public long getPipelineIdForContainerNumber(int containerId) throws PlacementException {
		long pipelineId = 0;
		
		if (_pipelineIds != null) {
			// The index comes from PersistentPipeline, based on the container number and the
			// array. The record only reads that index and does not check its range.
			int pipelineIndex = PersistentPipeline.getPipelineIndexByContainerNumber(containerId, _pipelineIds);
			pipelineId = _pipelineIds[pipelineIndex];
		} else {
			// A record with no pipeline ids is treated as pipelining not enabled, rather than
			// returning the initial 0.
			throw PlacementException.PIPELINING_NOT_ENABLED(_databaseNumber, _groupName);
		}

		return pipelineId;
	}
		
}
