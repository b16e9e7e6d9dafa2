/*
 * Maps integer keys to pipeline IDs on a hash ring: add places each ID at the hash of its value,
 * and getPipelineId hashes the key and walks forward to the nearest placed ID, wrapping to the
 * start.
 */
package com.solnevia.impl.plugins.pbp.pipelining;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;

import java.util.Collection;
import java.util.SortedMap;
import java.util.TreeMap;

public class PipelineCache {

	private final SortedMap<Integer,Long> circle = new TreeMap<Integer,Long>();
	private HashFunction hashFunction;
	
	public PipelineCache(HashFunction hashFunction) {
		this.hashFunction = hashFunction;
	}
	
	public void add(long[] pipelineIds) {
		for (long pipelineId : pipelineIds) {
			HashCode code = hashFunction.hashLong(pipelineId);
			// Two IDs whose hashes collide share one slot, and the later one replaces the earlier.
			circle.put(code.asInt(),pipelineId);
		}
	}
	
	public Long getPipelineId(int key) {
		if (circle.isEmpty()) {
			return null;
		}
		
		int hash = hashFunction.hashInt(key).asInt();
		if (!circle.containsKey(hash)) {
			//Get the map "after" the desired location
        	SortedMap<Integer,Long> tailMap = circle.tailMap(hash);
        	// If no position is at or after the hash, it wraps to the lowest position, closing the
        	// ring.
        	hash = tailMap.isEmpty() ? circle.firstKey() : tailMap.firstKey();
		}
		return circle.get(hash);
	}
	
	private SortedMap<Integer,Long> getMap() {
		return circle;
	}
	
	public Collection<Long> getValues() {
		return circle.values();
	}
	
	public Collection<Long> getDifferenceWith(PipelineCache cache) {
		Preconditions.checkNotNull(cache);
		// Returns only IDs at ring positions that exist in the given cache but not in this one.
		return Maps.difference(getMap(), cache.getMap()).entriesOnlyOnRight().values();
	}
	
	public void clear() {
		circle.clear();
	}
}
