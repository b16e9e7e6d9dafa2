package com.solnevia.indexing.impl;

import com.solnevia.Element;
import com.solnevia.indexing.GenericIndex;
import com.solnevia.indexing.IndexException;
import com.solnevia.indexing.IndexIterable;
import com.objy.as.app.Basic_Type;
import com.objy.as.app.d_Attribute;
import com.objy.as.app.d_Class;
import com.objy.as.app.d_Module;
import com.objy.as.app.d_Ref_Type;
import com.objy.as.app.d_Type;
import com.objy.as.app.ooBaseType;
import com.objy.db.JavaClassNotFoundException;
import com.objy.db.NonPersistentClassException;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.Connection;

import java.util.Date;
import java.util.Iterator;

/**
 * The GenericIndexImpl provides the implementation requirements for the
 * associated GenericIndex interfaces
 */
public class GenericIndexImpl <T extends Element> 
			implements GenericIndex<T> {

	private CollectionIndex collectionIndex;
	private String indexName;
	private String fieldName;
	private String className;
	private Class<?> attributeClass;
	private AttributeClassPositionMap attributeMap;
	
	/**
	 * Both constructors register the class with the current connection and then resolve the
	 * field's schema attribute. A class that is not persistent is rejected with IndexException.
	 */
	protected GenericIndexImpl(Class<?> clazz, String fieldName, String indexName) throws IndexException {

		className = clazz.getName();
		
		this.fieldName = fieldName;
		this.indexName = indexName;

		try {
			Connection.current().registerClass(className);

		} catch (NonPersistentClassException e) {
			throw new IndexException(className + " is not a persistent type. Class must be " 
				+ "either derived from BaseEdge or BaseVertex to be indexed");

		} catch (JavaClassNotFoundException e) {
			// Ignore. Schema exists in database
		}

		setAttributePositionAndBaseClass(className, fieldName);
	}

	
	protected GenericIndexImpl(String className, String fieldName, String indexName) throws IndexException {

		this.className = className;

		this.fieldName = fieldName;
		this.indexName = indexName;

		try {
			Connection.current().registerClass(this.className);

		} catch (NonPersistentClassException e) {
			throw new IndexException(this.className + " is not a persistent type. Class must be " 
				+ "either derived from BaseEdge or BaseVertex to be indexed");

		} catch (JavaClassNotFoundException e) {
			// Ignore. Schema exists in database
		}

		setAttributePositionAndBaseClass(this.className, fieldName);
	}

	
	/**
	 * Finds the schema attribute for fieldName and maps its type to the Java class that
	 * GenericComparator switches on. Throws IndexException if the class is not yet in the schema,
	 * the field is absent, or its type is not supported.
	 */
	private void setAttributePositionAndBaseClass(String className, String fieldName) throws IndexException {

		d_Module topLevelModule = d_Module.top_level();
		d_Class indexedClass = topLevelModule.resolve_class(className);
		d_Class baseClass = indexedClass;

		if (baseClass == null) {
			throw new IndexException("Class \"" + className + "\" was not found in the schema." + 
				" At lease one object of that class must be created to activate schema change" );
		}

		d_Attribute dattr = baseClass.resolve_attribute(fieldName);

		// The field was not found on the class itself, so inherited attributes are searched and
		// baseClass becomes the class that defines the field.
		if (dattr == null) {
			for (Iterator<d_Attribute> it = baseClass.attributes_plus_inherited(); it.hasNext(); ) {
				d_Attribute candidate = it.next();

				if (candidate.name().equals(fieldName)) {
					dattr = candidate;
					baseClass = dattr.defined_in_class();
					break;
				}
			}
		}

		if (dattr == null) {
			throw new IndexException("No field named \"" + fieldName + "\" was found in class \"" + className + "\"");
		}

		d_Type dType = dattr.type_of();

		// Strings are checked before basic types. The 32, 64 and 16 bit integer base types map to
		// int, long and short, and the 32 and 64 bit float types map to float and double.
		if (dType.is_string_type()) {
			this.attributeClass = String.class;

		} else if (dType.is_basic_type()) {
			Basic_Type bType = (Basic_Type)dType;

			if (bType.base_type() == ooBaseType.ooINT32)
				this.attributeClass = int.class;

			else if (bType.base_type() == ooBaseType.ooINT64)
				this.attributeClass = long.class;

			else if (bType.base_type() == ooBaseType.ooINT16)
				this.attributeClass = short.class;

			else if (bType.base_type() == ooBaseType.ooFLOAT32)
				this.attributeClass = float.class;

			else if (bType.base_type() == ooBaseType.ooFLOAT64)
				this.attributeClass = double.class;

			else {
				throw new IndexException("The field " + className + "." + fieldName + " is not supported for indexing");
			}

		} else {
			// A Date field is a reference to the schema class oojDate. It is recognized by
			// comparing the referenced type number with that class's shape number.
			if (dType.is_ref_type() && 
					((d_Ref_Type)dType).referenced_type().type_number() == 
						topLevelModule.resolve_class("oojDate").shape_number()) {

				this.attributeClass = Date.class;

			} else {
				throw new IndexException("The field " + className + "." + fieldName + " is not supported for indexing");
			}
		}

		// Save info to the map that is helpful for finding the field attribute
		attributeMap = new AttributeClassPositionMap();
		// dAttr must be set before putDClass computes positions. Positions for the defining class
		// and the indexed class are stored up front, and other subclasses are added on first
		// lookup.
		attributeMap.setDAttr(dattr);
		attributeMap.putDClass(baseClass);
		attributeMap.putDClass(indexedClass);
	}

	
	/**
	 * Opens the index lazily on first use but never creates one. The record must already exist,
	 * otherwise IndexException is thrown; addIndexName is the path that creates it.
	 */
	private CollectionIndex getCollectionIndex() throws IndexException {

		if (collectionIndex != null)
			return collectionIndex;

		// local collectionIndex is null
		if (IndexAdmin.getGenericIndexRecordByName(this.indexName) != null) {
			collectionIndex = new CollectionIndex(indexName, attributeClass, attributeMap, fieldName, className);
			return collectionIndex;

		} else {
			throw new IndexException("IndexName does not exist");
		}
	}


	/**
	 * Adds a new element to this index.
	 *
	 * @param element the instance to put in this index
	 *
	 * @throws IndexException if the element could not be added to the index collection
	 */
	@Override
	public void put(T element) throws IndexException {
		try {
			getCollectionIndex();
			// add returns false when the set already holds an element that compares equal, and
			// that case is reported as a failure.
			boolean rc = collectionIndex.getCollection().add(element);
			if (rc == false) {
				throw new IndexException("Failed to add to the index collection.");
			}
		} catch (ObjyRuntimeException e) {
			throw(new IndexException(e));
		}
	}


	/**
	 * Get an iterator to a set of indexed objects
	 *
	 * @param key see GenericIndex class
	 *
	 * @return an IndexIterable to the set of index objects or
	 *		empty iterator if no objects found. An exception is thrown if 
	 *		the indexName does not exist.
	 *
	 *		Caller can close the iterator using IndexIterable.close().
	 *
	 * @throws IndexException if an index error occurs
	 */
	@Override
	public IndexIterable<T> get(Object key) throws IndexException {
		try {
			getCollectionIndex();
			IndexIterable<T> itr = new GenericIndexIterable<T>(collectionIndex.getCollection(), key, attributeClass, attributeMap);
			return itr;

		} catch (ObjyRuntimeException e) {
			throw(new IndexException(e));
		}
	}

	/**
	 * Same functionality as get(key); the indexName is ignored.
	 * @param indexName The index to get the objects from
	 * @param key The key object to use to get the objects
	 *
	 * @return IndexIterable
	 *
	 * @throws IndexException if an index error occurs
	 */
	@Override
	public IndexIterable<T> get(String indexName, Object key) throws IndexException {

		return (get(key));
	}


	/**
	 * Get an iterator to a set of indexed objects with keys within a range
	 * of rangeStart to rangeEnd.
	 *
	 * @param rangeStart starting value of range
	 * @param rangeEnd ending value of range
	 *
	 * @return an IndexIterable to the set of index objects or
	 *		empty iterator if no objects found.  An exception is thrown if 
	 *		the indexName does not exist.
	 *
	 *		Caller can close the iterator using IndexIterable.close().
	 *
	 * @throws IndexException if an index error occurs
	 */
	@Override
	public IndexIterable<T> getRange(Object rangeStart, Object rangeEnd) throws IndexException {

		try {
			getCollectionIndex();
			IndexIterable<T> itr = new GenericIndexIterable<T>(collectionIndex.getCollection(), rangeStart, rangeEnd, attributeClass, attributeMap);
			return itr;

		} catch (ObjyRuntimeException e) {
			throw(new IndexException(e));
		}
	}



	/**
	 * Return one instance associated with this key
	 *
	 * @param key see GenericIndex class
	 *
	 * @return the first indexed object associated with the key
	 *		or null if not found.
	 *
	 * @throws IndexException if an index error occurs
	 */
	@Override
	public T getSingleResult(Object key) throws IndexException {

		try {
			Element singleElement = null;

			GenericIndexIterable<T> itr = (GenericIndexIterable<T>) get(key);

			Iterator<T> localItr = itr.iterator();

			if (localItr.hasNext()) {
				singleElement = localItr.next();
			}

			// The iterator is closed before returning, whether or not an element was found.
			itr.close();

			return ((T)singleElement);

		} catch (ObjyRuntimeException e) {
			throw(new IndexException(e));
		}
	}


	/**
	 * Same functionality as getSingleResult(key); the indexName is ignored.
	 * @param indexName The index to get the object from
	 * @param key The key object to use to get the object
	 *
	 * @return the first indexed object associated with the key or null if not found
	 *
	 * @throws IndexException if an index error occurs
	 */
	@Override
	public T getSingleResult(String indexName, Object key) throws IndexException {

		return (getSingleResult(key));
	}


	/**
	 * Removes an element from this index.
	 *
	 * @param element the item to remove
	 *
	 * @throws IndexException if an index error occurs
	 */
	@Override
	public void remove(T element) throws IndexException {

		try {
			getCollectionIndex();
			collectionIndex.getCollection().remove(element);

		} catch (ObjyRuntimeException e) {
			throw(new IndexException(e));
		}
	}


	/**
	 * Refuses a name that already has a record. Otherwise CollectionIndex creates and persists the
	 * record and its comparator.
	 */
	protected void addIndexName(String name) throws IndexException {

		if (IndexAdmin.getGenericIndexRecordByName(name) != null)
			throw new IndexException("Index with this indexName already exists");
		
		collectionIndex = new CollectionIndex(name, attributeClass, attributeMap, fieldName, className);
	}
	

	/**
	 * Get the number of occurrences of the key
	 *
	 * @param key see GenericIndex class
	 *
	 * @return the size of the set associated with the key
	 *
	 * @throws IndexException if an index error occurs
	 */
	@Override
	public long count(Object key) throws IndexException {
		// Counting walks every match, so the cost grows with the number of elements that hold the
		// key.
		long count = 0;

		IndexIterable<T> itr = get(indexName, key);

		for (@SuppressWarnings("unused") T temp: itr) {
			count++;
		}

		itr.close();

		return count;
	}


	/**
	 * Get the number of occurrences of the key; the indexName is ignored.
	 * @param indexName The index to get the objects from
	 * @param key The key object to use to get the objects
	 *
	 * @return the size of the set associated with the key
	 *
	 * @throws IndexException if an index error occurs
	 */
	@Override
	public long count(String indexName, Object key) throws IndexException {

		return (count(key));
	}


	/**
	 * Get the class of the elements going in the index
	 *
	 * @return the Java Class
	 *
	 * @throws ClassNotFoundException if class can't be loaded
	 */
	@Override
	public Class<?> getIndexClass() throws ClassNotFoundException {

		return (Class.forName(className));
	}

	/**
	 * Get the class name of the elements going in the index
	 *
	 * @return the indexed class name
	 */
	@Override
	public String getIndexedClassName() {

		return (className);
	}


	/**
	 * Get the field used as a key, associated with this index
	 *
	 * @return the name of this Index's key field
	 */
	@Override
	public String[] getIndexedFieldNames() {

		String[] fieldNames = new String[1];
		fieldNames[0] = fieldName;

		return (fieldNames);
	}


	/**
	 * Get the name of this index
	 *
	 * @return the name of this Index
	 */
	@Override
	public String getIndexName() {

		return (indexName);
	}


	/**
	 * Delete the index record, if it exists
	 *
	 * @throws IndexException if an index error occurs
	 */
	@Override
	public void drop() throws IndexException {
		try {
			GenericIndexRecord genericIndexRecord = null;
			// Dropping an index that has no record does nothing.
			if ((genericIndexRecord = IndexAdmin.getGenericIndexRecordByName(this.indexName)) != null) {
				genericIndexRecord.delete();
				collectionIndex = null;
			}
		} catch (ObjyRuntimeException e) {
			throw(new IndexException(e));
		}
	}


	/**
	 * Get the total number of objects stored in the index.
	 *
	 * @return the total number objects in the index
	 *
	 * @throws IndexException if an index error occurs
	 */
	@Override
	public long size() throws IndexException {
		try {
			getCollectionIndex();
			return collectionIndex.getCollection().size();
		} catch (ObjyRuntimeException e) {
			throw(new IndexException(e));
		}
	}


	/**
	 * Removes deleted elements from the index collection.
	 *
	 * @throws IndexException if an index error occurs
	 */
	@Override
	public void restoreIntegrity() throws IndexException {
		try {
			getCollectionIndex();
			collectionIndex.getCollection().removeAllDeleted();
		} catch (ObjyRuntimeException e) {
			throw(new IndexException(e));
		}
	}


	/**
	 * Iterate over all elements in this GenericIndex
	 *
	 * @return an IndexIterable to the set of index objects or
	 *		empty iterator if no objects found.  An exception is thrown if
	 *		the indexName does not exist.
	 *
	 *		Caller can close the iterator using IndexIterable.close().
	 *
	 * @throws IndexException if an index error occurs
	 */
	@Override
	public IndexIterable<T> getAllElements() throws IndexException {

		try {
			// Both range ends are passed as null so the iteration covers every element.
			return(getRange(null, null));

		} catch (ObjyRuntimeException e) {
			throw(new IndexException(e));
		}
	}

}
