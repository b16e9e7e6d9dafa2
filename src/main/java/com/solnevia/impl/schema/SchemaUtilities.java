package com.solnevia.impl.schema;

import com.solnevia.BaseEdge;
import com.solnevia.BaseVertex;
import com.solnevia.GraphException;
import com.objy.as.app.d_Class;
import com.objy.as.app.d_Inheritance;
import com.objy.as.app.d_Module;
import com.objy.db.app.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Caches SchemaClass objects per federation id, then per type id. Both map levels are plain
 * HashMaps, so every access goes through _typeMapLock.
 */
public class SchemaUtilities {
	private static HashMap<Long, HashMap<Long, SchemaClass>> _fdMap = new HashMap<Long, HashMap<Long,SchemaClass>>();
	private static ReentrantReadWriteLock _typeMapLock = new ReentrantReadWriteLock();
	
	/**
	 * ReentrantReadWriteLock cannot upgrade a read lock to a write lock, so the read lock is
	 * released before the write lock is taken. Another thread may fill the entry in that gap,
	 * which is why the type is looked up again under the write lock.
	 */
	public static SchemaClass getSchemaClassForTypeId(long typeId, long fdId)
	{
        SchemaClass result = null;
        HashMap<Long, SchemaClass> typeMap = null;
        
        // avoid multiple threads trying to access the same class simultaneously 
        // while supporting multiple simultaneous gets
        _typeMapLock.readLock().lock();
        
        // first get this session's fd.
        typeMap = _fdMap.get(fdId);

        // if the fd isn't there or if its class isn't, create it
        if ((typeMap==null) || ((result=typeMap.get(typeId))==null))
        {
            // release the lock, then acquire it for writing
            _typeMapLock.readLock().unlock();
            // Once the write lock is held, no reader can see the map while it is being changed.
            _typeMapLock.writeLock().lock();
            try {
                typeMap = _fdMap.get(fdId);
                // if no fd, create it
                if (typeMap==null) {
                    typeMap = new HashMap<Long, SchemaClass>();
                    _fdMap.put(fdId, typeMap);
                }
                // if no type, get it
                if ((result=typeMap.get(typeId))==null) {         
                	// should be this session #FIXME                 
                    d_Class schemaClass = d_Module.top_level().resolve_class(typeId);
                    result = new SchemaClass(schemaClass);
                    typeMap.put(typeId,result);                
                }
            } finally {
                _typeMapLock.writeLock().unlock();
            }
        } else {
            // already cached, and we have a read lock already, so just release the lock
            _typeMapLock.readLock().unlock();
        }
        return result;	    
	}

    /**
     * Empties the fd's type map but keeps the map itself; entries are rebuilt lazily by later
     * getSchemaClassForTypeId calls.
     */
    public static void clearSchemaCache(long fdId)
    {
        HashMap<Long, SchemaClass> typeMap = null;
        
        // avoid multiple threads trying to access the same class simultaneously 
        // while supporting multiple simultaneous gets
        _typeMapLock.readLock().lock();
        
        // first get this session's fd.
        if (_fdMap.get(fdId)== null)
           _typeMapLock.readLock().unlock();        
        else {
            // release the lock, then acquire it for writing
            _typeMapLock.readLock().unlock();
            // Writers are excluded from the read check above, so the fd entry is fetched again
            // under the write lock.
            _typeMapLock.writeLock().lock();

            try {
                typeMap = _fdMap.get(fdId);
                // if the fd is still there, drop its cached types
                if (typeMap!=null) 
                    typeMap.clear();
               
            } finally {
                _typeMapLock.writeLock().unlock();
            }
        } 
       
    }
	
	
	/**
	 * Get the names of all the properties associated with the given type.
	 * 
	 * @param typeId the schema type id
	 * @return A list of property names.
	 */
	public static List<String> getPropertyNamesForType(long typeId) 
	{	
		List<String> propertyNames = new ArrayList<String>();
		// Requires a current session on this thread; its federation id selects the cache.
		long fdid = Session.getCurrent().getFD().getNumber();
		Set<String> pnames = getSchemaClassForTypeId(typeId,fdid).getPropertyNames();
		// Copied into a new list, so callers can modify the result without touching the cached
		// name set.
		propertyNames.addAll(pnames);
		return propertyNames;
	}
	
    public static String getTypeOfProperty(String name, long typeId) throws GraphException {
		long fdid = Session.getCurrent().getFD().getNumber();
		SchemaClass sc = getSchemaClassForTypeId(typeId,fdid);
		if(sc == null)
			throw new GraphException("Could not find type with typeId: "+typeId);
		
		return sc.getPropertyType(name);
	}

	public static List<ElementType> getEdgeTypes() {
		return getElementSubTypes(SchemaManager.getSchemaTypeFromClass(BaseEdge.class, SchemaManager.PUBLIC_SCHEMA_NAMESPACE));
	}

	
	public static List<ElementType> getVertexTypes() {
		return getElementSubTypes(SchemaManager.getSchemaTypeFromClass(BaseVertex.class, SchemaManager.PUBLIC_SCHEMA_NAMESPACE));
	}
	/**
	 * Depth-first walk: each direct subclass is followed by all of its descendants. The named base
	 * class itself is not included, and a class reachable through two base classes is listed once
	 * per path.
	 */
	private static List<ElementType> getElementSubTypes(String elementClassName) {
		List<ElementType> result = new ArrayList<ElementType>();
		
		d_Class clazz = d_Module.top_level().resolve_class(elementClassName);
		for(Iterator<d_Inheritance> inheritances = clazz.sub_class_list(); inheritances.hasNext();) {
			d_Inheritance current = inheritances.next();
			d_Class currentClass = current.inherits_to();
			ElementType newElem = new ElementType(currentClass);
			result.add(newElem);
			result.addAll(getElementSubTypes(newElem.getFullClassName()));
		}
		return result;
	}
}
