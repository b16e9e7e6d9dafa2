/*
 * Holds one pipeline's id, its list of container handles and a Bloom filter of vertex ids. It also
 * records, during iteration, the OID of the last container handed out. iterator() wraps the list's
 * own iterator, and each non-null handle returned by next() updates _lastPipelineContainerId,
 * which getLastProcessedPipeline and toString report. The list is kept by reference, so clear()
 * and the iterator's remove() change the caller's list and the count from getContainerCount.
 */
package com.solnevia.impl.plugins.pbp.pipelining;

import com.google.common.hash.BloomFilter;
import com.solnevia.tasking.RepresentVertexId;
import com.objy.pm.ooId;

import java.util.Iterator;
import java.util.List;

public class PipelineHandle implements Iterable<PipelineContainerHandle>
{
	private long _pipelineId;
	private List<PipelineContainerHandle> _containers = null;
	/**
	 * Stays null until a non-null handle is iterated, and is not reset when a new iterator starts.
	 */
	public ooId _lastPipelineContainerId = null;
	public BloomFilter<RepresentVertexId> _pipelineFilter = null;
	

	public PipelineHandle(long pipelineId, 
			List<PipelineContainerHandle> containers, 
			BloomFilter<RepresentVertexId> filter)
	{
		this._pipelineId = pipelineId;
		this._containers = containers;
		this._pipelineFilter = filter;
	}
	
	public long getPipelineId()
	{
		return _pipelineId;
	}
	
	public BloomFilter<RepresentVertexId> getVertexFilter()
	{
		return _pipelineFilter;
	}
	
	@Override
	public Iterator<PipelineContainerHandle> iterator() {
		return new PipelineIterator();
    }

	

	
	public int getContainerCount()
	{
		return _containers.size();
	}
	public ooId getLastProcessedPipeline()
	{
		return _lastPipelineContainerId;
	}
	
	public void clear()
	{
		_containers.clear();
	}
	
	public String toString()
	{
		// For pipeline 5 with 3 containers and nothing iterated yet, this yields "Handle for
		// pipeline [5] with 3 containers."
		if (_lastPipelineContainerId != null)
		{
			return String.format("Handle for pipeline [%d] with %d containers and last processed pipeline [%s].",
					_pipelineId, _containers.size(), _lastPipelineContainerId.getString());
		}
		else
		{
			return String.format("Handle for pipeline [%d] with %d containers.",
					_pipelineId, _containers.size());
		}
	}
	
    private class PipelineIterator implements Iterator<PipelineContainerHandle>
    {
    	private Iterator<PipelineContainerHandle> _iterator;
    	
		public PipelineIterator()
		{
			_iterator = _containers.iterator();
		}
    	
		@Override
		public boolean hasNext() {
			return _iterator.hasNext();
		}

		@Override
		public PipelineContainerHandle next() {
			PipelineContainerHandle handle = _iterator.next();
			// A null entry is still returned but leaves the last processed id unchanged.
			if (handle != null)
			{
				_lastPipelineContainerId = handle.getContainerOid();
			}
			return handle;
		}

		@Override
		public void remove() {
			_iterator.remove();
		}
		
	}

}
