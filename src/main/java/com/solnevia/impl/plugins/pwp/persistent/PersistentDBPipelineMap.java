/*
 * Holds up to a fixed number of int-to-long pairs in two parallel persistent arrays behind the Map
 * interface, appending each new pair at current_index. Slot i of m_keys pairs with slot i of
 * m_values. Reads call fetch first and scan only the slots below current_index. A key of 0 marks a
 * vacated slot: remove zeroes the slot without shifting or reusing it, and keySet, entrySet,
 * values and size skip such slots, so a removed slot still counts toward capacity until clear
 * resets current_index.
 */
package com.solnevia.impl.plugins.pwp.persistent;

import com.solnevia.impl.plugins.pwp.PlacementException;
import com.objy.db.app.ooObj;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class PersistentDBPipelineMap extends ooObj implements Map<Integer,Long>
{
	/**
	 * Message of the PlacementException thrown when every slot has been used;
	 * PersistentPLManagement matches on it to start another map.
	 */
	public static final String MAP_FULL = "PL_DB_MAP_FULL";
	
	private int [] m_keys = null;
	private long [] m_values = null;
	/**
	 * Number of slots filled since construction or the last clear, which is also the index of the
	 * next free slot.
	 */
	private int current_index;
	
	public PersistentDBPipelineMap(int size)
	{
		m_keys = new int [size];
		m_values = new long [size];
		current_index = 0;
	}
	
	@Override
	public boolean containsKey(Object key)
	{
		fetch();
		if ( key != null ) {
			for (int i=0; i<current_index; i++) {
				if ( m_keys[i] == (Integer)key ) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean containsValue(Object value)
	{
		fetch();
		for (int i=0; i<current_index; i++) {
			if ( m_values[i] == (Long)value ) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Set<java.util.Map.Entry<Integer, Long>> entrySet()
	{
		fetch();
		Set<java.util.Map.Entry<Integer,Long>> set = new HashSet<Map.Entry<Integer,Long>>();
		for (int i=0; i<current_index; i++) {
			if ( m_keys[i] != 0 ) {
				set.add(new DatabaseEntry(m_keys[i], m_values[i]));
			}
		}
		return set;
	}

	@Override
	public Long get(Object key)
	{
		fetch();
		if ( key != null ) {
			for (int i=0; i<current_index; i++) {
				if ( m_keys[i] == (Integer)key ) {
					return m_values[i];
				}
			}
		}
		return null;
	}

	@Override
	public Set<Integer> keySet()
	{
		fetch();
		Set<Integer> set = new HashSet<Integer>();
		for (int i=0; i<current_index; i++) {
			int k = m_keys[i];
			if ( k != 0 ) {
				set.add(k);
			}
		}
		return set;
	}

	@Override
	public Long put(Integer key, Long value)
	{
		markModified();
		// Existing keys are rejected rather than overwritten, so a second put of key 5 throws even
		// with the same value. A removed key can be put again because its slot now holds 0.
		for (int i=0; i<current_index; i++) {
			if ( m_keys[i] == key ) {
				throw PlacementException.FAILED_UPDATING_PLACEMENT(new Exception("Attempting to update a pre-existing key " + key));
			}
		}
		// With size 50, the 51st put throws MAP_FULL even if earlier entries were removed, because
		// only clear lowers current_index.
		if ( current_index < m_keys.length ) {
			m_keys[current_index] = key;
			m_values[current_index] = value;
			current_index++;
			return value;
		} else {
			throw new PlacementException(MAP_FULL);
		}
	}

	@Override
	public void putAll(Map<? extends Integer, ? extends Long> m)
	{
		for (Integer k : m.keySet()) {
			put(k,m.get(k));
		}
	}

	@Override
	public Collection<Long> values()
	{
		fetch();
		// The values are collected into a set, so two keys mapped to the same value contribute a
		// single element.
		Set<Long> set = new HashSet<Long>();
		for (int i=0; i<current_index; i++) {
			if ( m_keys[i] != 0 ) {
				set.add(m_values[i]);
			}
		}
		return set;
	}

	@Override
	public void clear() 
	{
		markModified();
		for (int i=0; i<current_index; i++) {
			m_keys[i] = 0;
			m_values[i] = 0;
		}
		current_index = 0;
	}

	@Override
	public boolean isEmpty()
	{
		return (size() == 0);
	}

	/**
	 * Counts distinct non-zero keys by building a full key set on every call, and isEmpty goes
	 * through this as well.
	 */
	@Override
	public int size()
	{
		return keySet().size();
	}

	@Override
	public Long remove(Object key)
	{
		markModified();
		Long v = null;
		for (int i=0; i<current_index; i++) {
			if ( m_keys[i] == (Integer)key ) {
				v = m_values[i];
				m_values[i] = 0;
				m_keys[i] = 0;
				return v;
			}
		}
		return v;
	}

	/**
	 * Detached snapshot of one slot; setValue changes only this entry object, not the backing
	 * arrays.
	 */
	class DatabaseEntry implements Map.Entry<Integer, Long>
	{
		private Integer key;
		private Long value;
		
		public DatabaseEntry(Integer k, Long v) {
			key = k;
			value = v;
		}
		
		@Override
		public Integer getKey()
		{
			return key;
		}

		@Override
		public Long getValue()
		{
			return value;
		}

		@Override
		public Long setValue(Long value)
		{
			Long old_value = this.value;
			this.value = value;
			return old_value;
		}

	}
}
