/*
 * Stores, for one database, which pipeline serves each container number, using two parallel
 * fixed-size arrays of container numbers and pipeline object ids kept in a persistent Objectivity
 * object. Entries are appended at current_index, and removal zeroes a slot without reusing it.
 * Read methods skip slots whose key is 0. When the arrays are full, put throws a
 * PlacementException carrying MAP_FULL, which PersistentPLManagement catches so it can start
 * another map. Reads call fetch() and writes call markModified() first, so the persistent fields
 * are loaded or opened for update.
 */
package com.solnevia.impl.plugins.pbp.persistent;

import com.solnevia.impl.plugins.pbp.PlacementException;
import com.objy.db.app.ooObj;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Each Db - one Map<Integer(ContainerNumber) -> Long (PersistentPipeline) 
 */
class PersistentDBPipelineMap extends ooObj implements Map<Integer, Long> {
	
	/**
	 * Exact exception message that PersistentPLManagement compares against to tell a full map from
	 * other placement failures.
	 */
	public static final String MAP_FULL = "PL_DB_MAP_FULL";
	private int[] m_keys = null;
	private long[] m_values = null;
	/**
	 * Number of slots ever filled. Only slots below it are scanned, and it drops back only on
	 * clear().
	 */
	private int current_index;
	
	/**
	 * Construct a PipelineDatabaseMap
	 * 
	 * @param size Maximum size of the map
	 */
	public PersistentDBPipelineMap(int size) {
		m_keys = new int[size];
		m_values = new long[size];
		current_index = 0;
	}
	
	@Override
	public boolean containsKey(Object containerNumber) {
		fetch();
		if (containerNumber == null) return false;
		
		for (int i=0; i<current_index; i++) {
			if (m_keys[i] == (Integer)containerNumber) return true;
		}
		return false;
	}

	@Override
	public boolean containsValue(Object oid) {
		fetch();
		for (int i=0; i<current_index; i++) {
			if (m_values[i] == (Long)oid) return true;
		}
		return false;
	}

	@Override
	public Set<Map.Entry<Integer, Long>> entrySet() {
		fetch();
		Set<Map.Entry<Integer, Long>> result = new HashSet<>();
		for (int i=0; i<current_index; i++) {
			// Key 0 marks a slot emptied by remove(), so that slot is left out.
			if (m_keys[i] != 0) result.add(new DatabaseEntry(m_keys[i], m_values[i]));
		}
		return result;
	}

	@Override
	public Long get(Object containerNumber) {
		fetch();
		if (containerNumber == null) return null;
		
		for (int i=0; i<current_index; i++) {
			if (m_keys[i] == (Integer)containerNumber) return m_values[i];
		}
		return null;
	}

	@Override
	public Set<Integer> keySet() {
		fetch();
		Set<Integer> keys = new HashSet<>();
		for (int i = 0 ; i<current_index; i++) {
			int cn = m_keys[i];
			if (cn != 0) keys.add(cn);
		}
		return keys;
	}

	@Override
	public Long put(Integer key, Long value) {
		markModified();
		for (int i=0; i<current_index; i++) {
			// Keys are write-once: putting any existing key, even with the same value, fails
			// instead of overwriting it.
			if (m_keys[i] == key) throw PlacementException.FAILED_UPDATING_PLACEMENT(new Exception("Attempting to update a pre-existing key " + key));
		}
		
		// New entries go only at current_index, so slots freed by remove() are never reused. For
		// example, with size 2, put 5, remove 5 and put 6 fill slots 0 and 1, and a third put
		// throws MAP_FULL.
		if (current_index < m_keys.length) {
			m_keys[current_index] = key;
			m_values[current_index] = value;
			current_index++;
			return value;
		}
		
		throw new PlacementException(MAP_FULL);
	}

	@Override
	public void putAll(Map<? extends Integer, ? extends Long> mappings) {
		for (Integer i : mappings.keySet()) {
			put(i, mappings.get(i));
		}
	}

	@Override
	public Collection<Long> values() {
		fetch();
		Set<Long> values = new HashSet<>();
		for (int i = 0; i < current_index; i++) {
			if (m_keys[i] != 0) values.add(m_values[i]);
		}
		return values;
	}

	@Override
	public void clear() {
		markModified();
		for (int i=0; i<current_index; i++) {
			m_keys[i] = 0;
			m_values[i] = 0;
		}
		
		current_index = 0;
	}

	@Override
	public boolean isEmpty() {
		fetch();
		return (size() == 0);
	}

	@Override
	public int size() {
		// Counts distinct non-zero keys, so removed slots are not counted even though they still
		// take up space.
		return keySet().size();
	}

	@Override
	public Long remove(Object oid) {
		markModified();
		Long result = null;
		for (int i=0; i<current_index; i++) {
			if (m_keys[i] == (Integer)oid) {
				result = (Long)m_values[i];
				// Zeroing the slot marks it as removed, and current_index stays unchanged, so
				// later entries keep their indexes.
				m_values[i] = 0;
				m_keys[i] = 0;
				return result;
			}
		}
		return result;
	}
	
	/**
	 * Detached snapshot of one slot, built by entrySet(). setValue changes only this object, not
	 * the map's arrays.
	 */
	class DatabaseEntry implements Map.Entry<Integer, Long> {
		private Integer key;
		private Long value;
		
		public DatabaseEntry(Integer aKey, Long aValue) {
			this.key = aKey;
			this.value = aValue;
		}
		
		@Override
		public Integer getKey() {
			return this.key;
		}

		@Override
		public Long getValue() {
			return this.value;
		}

		@Override
		public Long setValue(Long value) {
			Long old = this.value;
			this.value = value;
			return old;
		}
		
	}

}
