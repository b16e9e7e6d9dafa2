package com.solnevia.impl.plugins.pbp.persistent;

import com.solnevia.impl.plugins.pbp.PlacementException;
import com.objy.db.app.PlacementConditions;
import com.objy.db.app.ooObj;
import com.objy.db.util.ooTreeListX;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Management object for pipelines. Holds the maps from container numbers to pipelines.
 */
public class PersistentPLManagement extends ooObj {

	// List of maps from container number to pipeline
	private ooTreeListX mapList;
	/**
	 * The last map in mapList and the only one that put writes to.
	 */
	private PersistentDBPipelineMap idMap;
	
	/**
	 * Each map holds 50 entries, so the 51st configured container opens a second map.
	 */
	private static final int INITIAL_LIST_SIZE = 50;
	
	public void initialize() {
		mapList = new ooTreeListX();
		cluster(mapList);
		addIdMap();
	}
	
	private void addIdMap() {
		markModified();
		idMap = new PersistentDBPipelineMap(INITIAL_LIST_SIZE);
		PlacementConditions cond = new PlacementConditions(null, this);
		idMap.persist(cond);
		mapList.add(idMap);
	}
	
	synchronized public void configurePipelineForDatabase(int containerNumber, long pipelineOid) {
		markModified();
		try {
			idMap.put(containerNumber, pipelineOid);
		} catch (PlacementException e) {
			// The current map is full: start a new one
			if (e.getMessage().equals(PersistentDBPipelineMap.MAP_FULL)) {
				// The new map becomes current. Earlier maps stay in mapList and are still read.
				addIdMap();
				idMap.put(containerNumber, pipelineOid);
			} else {
				throw e;
			}
		} 
	}
	
	synchronized public Map<Integer, Long> getAllIdMap() {
		fetch();
		Map<Integer, Long> allMaps = new HashMap<>();
		//Loops through all the PersistentDBPipelineMaps
		for (int i=0; i<mapList.size(); i++) {
			PersistentDBPipelineMap map = (PersistentDBPipelineMap) mapList.get(i);
			//Add each map's entry to the allMap
			Set<Integer> keySet = map.keySet();
			for (Integer key : keySet) {
				if (key != 0) {
					// put checks only the current map, so a key can appear in two maps. The later
					// map's value then overwrites the earlier one here.
					allMaps.put(key, map.get(key));
				}
			}
		}
		return allMaps;
	}

	
	synchronized public void clearMap() {
		markModified();
		// Clears the List of PersistentDBPipelineMap
		for (int i=0; i<mapList.size(); i++) {
			PersistentDBPipelineMap map = (PersistentDBPipelineMap) mapList.get(i);
			// Maps are emptied but kept in mapList. New entries keep going to the last map.
			map.clear();
		}
	}
	
}
