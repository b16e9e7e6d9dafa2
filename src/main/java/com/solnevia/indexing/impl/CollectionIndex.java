/*
 * Opens the persistent sorted set behind a named index, or creates it. An existing record's set is
 * reused, and its stored comparator is fetched and given the current attribute class and position
 * map. Otherwise a new record and comparator are persisted, and the record is initialized with
 * that comparator.
 */
package com.solnevia.indexing.impl;

import com.objy.db.app.PlacementConditions;
import com.objy.db.util.ooTreeSetX;

public class CollectionIndex {

	private ooTreeSetX treeSet;
	private GenericComparator comparator;

	public CollectionIndex(String indexName, Class<?> attributeClass, AttributeClassPositionMap attrMap, String fieldName, String baseClassName) {
		
		GenericIndexRecord genericIndexRecord = null;
		if ((genericIndexRecord = IndexAdmin.getGenericIndexRecordByName(indexName)) != null) {
			treeSet = genericIndexRecord.getSet();
			comparator = ((GenericComparator)treeSet.comparator());
			comparator.fetch();
			comparator.setAttributeClass(attributeClass);
			comparator.setAttributeClassPositionMap(attrMap);
					
		} else {
			genericIndexRecord = new GenericIndexRecord(indexName, baseClassName, fieldName);
			genericIndexRecord.persist();
			
			GenericComparator comparator = new GenericComparator(attributeClass, attrMap);
   	 		// The comparator is persisted with placement conditions that name the new record,
   	 		// before initialize attaches it to the set.
   	 		comparator.persist(new PlacementConditions(null,genericIndexRecord));
   	 		
   	 		genericIndexRecord.initialize(comparator);
   	 		this.treeSet = genericIndexRecord.getSet();
		}
	}

	public ooTreeSetX getCollection() {
		return treeSet;
	}
}
