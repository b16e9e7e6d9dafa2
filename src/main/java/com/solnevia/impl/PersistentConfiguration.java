package com.solnevia.impl;

import com.objy.db.LockNotGrantedException;
import com.objy.db.app.Iterator;
import com.objy.db.app.PlacementConditions;
import com.objy.db.app.Session;
import com.objy.db.app.TransactionInfo;
import com.objy.db.app.ooObj;
import com.objy.db.internal.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used for setting persistent configuration information for SolneVia.  
 * This persistent information is then available to all clients of the same database.
 */
public class PersistentConfiguration
{
   private static final Logger logger = LoggerFactory.getLogger(PersistentConfiguration.class);

   private IGConfiguration _configObject = null;
   private IGNames _namesObject = null;
   
   private static final String NAMES_OBJECT = "NamesObject";
   
   private static final String GRAPH_VIEW_MAP_DESCRIPTION = "Internal mapping of persistent graph view objects.";
    private static final String POLICY_MAP_DESCRIPTION = "Internal mapping of persistent policy chain objects.";
   
   /**
    * Constructs an instance of this container around the given session.
    * 
    * @param session the current session.
    */
   public PersistentConfiguration(Session session) {

      // Declared outside the try so the finally block can close it even when the query or a later
      // step throws.
      Iterator iter = null;
      try {
         // see if configuration object already exits
          final Query query = new Query(IGConfiguration.class.getName());
          iter = query.execute();
          // The first IGConfiguration found is used; on this path _namesObject stays null and
          // getNamedObjectMap looks it up by name later.
          if (iter.hasNext()) {
             _configObject = (IGConfiguration) iter.next();
          } else {
             
             // really need an atomic create here
             _configObject = new IGConfiguration();
             // Creation path: the names object is bound under NAMES_OBJECT in the configuration
             // object's database, where getNamedObjectMap looks it up.
             _configObject.persist();
             _configObject.initialize();
             
             _namesObject = new IGNames();
             _namesObject.persist();
             _namesObject.initialize();
             
             // name the object in this database
             _configObject.getContainer().getDB().nameObj(_namesObject, NAMES_OBJECT);

              // checkpoint the newly created configuration objects
              session.checkpoint();
          }

          // Runs on both paths, so a database missing either internal map gets it here; existing
          // maps are left as they are.
          if(!isNamedInternalMap("InternalPolicyMap")) {
              nameInternalMap("InternalPolicyMap",
                      createInternalMap(POLICY_MAP_DESCRIPTION));
          }


          if(!isNamedInternalMap("InternalGraphViewMap")) {
              nameInternalMap("InternalGraphViewMap",
                      createInternalMap(GRAPH_VIEW_MAP_DESCRIPTION));
          }

      }
      catch (LockNotGrantedException lngexc) {
         // Lock details are gathered only at debug level; the exception is always rethrown
         // unchanged.
         if (logger.isDebugEnabled()) {
	         final String oidString = (lngexc.getOID() != null) ? lngexc.getOID().getString() : "null";
	         logger.debug("Unable to access Persistent Config due to lock on : {}", oidString);
	         
	         if (lngexc.getTransactions() != null) {
	            for (final TransactionInfo tran : lngexc.getTransactions()) {
	               final int processID = tran.getProcessID();
	               final long tranID = tran.getTransactionID();
	               logger.debug("\tpid : {} | tid : {}", processID, tranID);
	            }
	         }
         }
         throw lngexc;
      }
      finally {
         // Closed only if it is still open.
         if (iter != null && iter.isOpen()) {
            iter.close();
         }
      }
   }

   ////////////////////////////////////////////////////////////////////////////
   // API required by java to get at persisted module level data
   ////////////////////////////////////////////////////////////////////////////
   
   /**
    * Asks if we have a key stored in this map.
    * 
    * @param key a key
    * @return true if we have this key
    */
   public boolean hasConfigurationItem(String key) {
      return _configObject.hasConfigurationItem(key);
   }

   /**
    * Returns the String used as the configuration for a given key.
    * 
    * @param key a key
    * @return the value associated with this key
    */
   public String getConfigurationStringValue(String key) {
      return _configObject.getConfigurationStringValue(key);
   }
   
   /**
    * Sets a String configuration item into this map for a specific key.
    * 
    * @param key a key
    * @param value a string value to associate with the key
    */
   public void setConfigurationStringValue(String key, String value) {
      _configObject.setConfigurationStringValue(key, value);
   }
   
   /**
    * Sets a generic object as a configuration item.
    * 
    * @param key a key
    * @param obj an object
    */
   public void setConfigurationObject(String key, ooObj obj) {
	   _configObject.setConfigurationObject(key, obj);
   }

   /**
    * Persists a configuration object near the configuration object and adds it to the internal map.
    * 
    * @param key a key
    * @param obj an object
    */
   public void addConfigurationObject(String key, ooObj obj) {
       // obj is persisted with placement relative to _configObject before it is stored, so the map
       // entry refers to a persistent object.
       PlacementConditions pc = new PlacementConditions(null, _configObject);
       obj.persist(pc);
       _configObject.setConfigurationObject(key, obj);
   }
   
   /**
    * Gets a previously set generic object as a configuration item.
    * 
    * @param key a key
    * @return the object
    */
   public ooObj getConfigurationObject(String key) {
       return _configObject.getConfigurationObject(key);
   }

   /**
    * Gets the Objectivity persistent map for storing named objects.
    * 
    * @return map object
    */
   public IGNames getNamedObjectMap() {
      // Cached after the first lookup; the constructor already sets it when it created the names
      // object.
      if (_namesObject == null) {
         _namesObject = (IGNames) _configObject.getContainer().getDB().lookupObj(NAMES_OBJECT);
      }
      return _namesObject;
   }
   
   /**
    * Creates an internal map with a custom description.
    *
    * @param description Description added to map
    *
    * @return The new internal map
    */
   private IGMap createInternalMap(final String description) {
      final IGMap map = new IGMap(description);
      map.persist();
      map.initialize();

      return map;
   }

   /**
    * Saves internal map by name in map of named objects.
    *
    * @param name Name associated with map of named objects
    * @param map Map of named objects to be saved
    */
   private void nameInternalMap(final String name, final IGMap map) {
      getNamedObjectMap().add(map,name);
   }

   /**
    * Checks if an internal map exists for the associated name.
    *
    * @param name Internal map name
    *
    * @return true if the internal map is known, false otherwise
    */
   private boolean isNamedInternalMap(final String name) {
      // May trigger the lazy lookup in getNamedObjectMap.
      return getNamedObjectMap().isMember(name);
   }
}
