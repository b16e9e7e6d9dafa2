/*
 * Keeps a growing list of PersistentDBPipelineMap instances that map database ids to pipeline
 * object ids, and writes only to the newest map. initialize creates the list and the first map, so
 * it must run before configurePipelineForDatabase. When the newest map reports MAP_FULL, a fresh
 * 50-slot map is appended and the put is retried. getAllIdMap merges every map into one HashMap,
 * and clearMap empties each map while keeping all of them in the list.
 */
package com.solnevia.impl.plugins.pwp.persistent;

import com.solnevia.impl.plugins.pwp.PlacementException;
import com.objy.db.app.PlacementConditions;
import com.objy.db.app.ooObj;
import com.objy.db.util.ooTreeListX;

import java.util.HashMap;
import java.util.Map;

public class PersistentPLManagement extends ooObj
{
	private ooTreeListX mapList;
	private PersistentDBPipelineMap idMap;
	
	private static final int INITIAL_LIST_SIZE = 50;
	
	public void initialize()
	{
		mapList = new ooTreeListX();
		cluster(mapList);
		this.addIdMap();		
	}
	
	private void addIdMap()
	{
		markModified();
		idMap = new PersistentDBPipelineMap(INITIAL_LIST_SIZE);
		PlacementConditions pc = new PlacementConditions(null, this);
		idMap.persist(pc);
		mapList.add(idMap);
	}
	
	public synchronized void configurePipelineForDatabase(int id, long pplOid)
	{
		markModified();
		try {
			idMap.put(id, pplOid);
		} catch (PlacementException ex) {
			// Any other placement failure, such as a duplicate id within the newest map, is
			// rethrown unchanged.
			if ( ex.getMessage().equals(PersistentDBPipelineMap.MAP_FULL) ) {
				this.addIdMap();
				idMap.put(id, pplOid);
			} else {
				throw ex;
			}
		}
	}
	
	public synchronized Map<Integer,Long> getAllIdMap()
	{
		fetch();
		Map<Integer,Long> map = new HashMap<Integer,Long>();
		for (int i=0; i<mapList.size(); i++) {
			PersistentDBPipelineMap dbMap = (PersistentDBPipelineMap)mapList.get(i);
			for (int key : dbMap.keySet()) {
				if ( key != 0 ) {
					map.put(key, dbMap.get(key));
				}
			}
		}
		return map;
	}

	public synchronized void clearMap()
	{
		markModified();
		for (int i=0; i<mapList.size(); i++) {
			PersistentDBPipelineMap dbmap = (PersistentDBPipelineMap)mapList.get(i);
			dbmap.clear();
		}
	}

}
