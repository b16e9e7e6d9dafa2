package com.solnevia.impl;

import com.solnevia.EdgeKind;
import com.solnevia.impl.util.FileUtils;
import com.objy.db.FetchCompletedWithErrors;
import com.objy.db.LockNotGrantedException;
import com.objy.db.ObjectNotFoundException;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.ExceptionInfo;
import com.objy.db.app.Session;
import com.objy.db.app.TransactionInfo;
import com.objy.db.app.ooId;
import com.objy.db.app.ooObj;
import com.objy.db.iapp.FetchErrorInfo;

import java.util.Vector;

/**
 * Helper methods for common Objectivity operations.
 * (Objectivity specific implementation)
 */
public class ObjectivityUtilities {
	
   public static final int SMALL_SESSION_MIN_PAGES = 10;
   public static final int SMALL_SESSION_MAX_PAGES = 500;
   public static final int INIT_SESSION_WAIT = 35;

   /**
    * encodeTypeNumber subtracts this base and decodeTypeNumber adds it back.
    */
   private static final long BASE_OBJECTIVITY_TYPE_NUMBER = 1000000;

   public static final long CONNECTOR_TYPE_ID = 15012;
	
   // start these at a high number so as to not conflict with user defined types
   public static final long BASE_EDGE_TYPE_ID = 15011;
   public static final long OBJY_EDGE_TYPE_ID = 15010;

   // start these at a high number so as to not conflict with user defined types
   public static final long BASE_VERTEX_TYPE_ID = 15009;
   public static final long OBJY_VERTEX_TYPE_ID = 15008;

   /**
    * Utility method for setting common Objectivity session modes.
    * 
    * @param session
    * @param waitOption
    * @param openMode
    * @param mrowMode
    */
   public static void setSessionMode(Session session, int waitOption, int openMode, int mrowMode)
   {
      // Wait option, open mode and MROW mode are applied in this order.
      session.setWaitOption(waitOption);
      session.setOpenMode(openMode);
      session.setMrowMode(mrowMode);
   }
   
   /**
    * Verifies if an object is persistent and throws RuntimeException if
    * it is not persistent.
    * 
    * @param obj
    */
   public static void checkPersistent(ooObj obj) {
      // A null object is rejected the same way as a non-persistent one.
      if (obj == null || !(obj.isPersistent())) {
         throw new RuntimeException("Element is not persistent.");
      }
   }
   
   /**
    * Utility method for opening the container of an object for update.
    * 
    * @param session
    * @param oid
    */
   public static void doAtomicWriteLockForObject(Session session, ooId oid) {
      // openContainers locks the whole container holding oid in update mode, not just the object.
      ooId[] oids = new ooId[1];
      oids[0] = oid;
      // 2 is the update open mode
      session.openContainers(oids, 2);
   }

   /**
    * Utility method for opening the container of an object with the given open mode.
    * 
    * @param session
    * @param oid
    * @param lockMode the open mode to lock with
    */
   public static void doAtomicLockForObject(Session session, ooId oid, int lockMode) {
      ooId[] oids = new ooId[1];
      oids[0] = oid;
      session.openContainers(oids, lockMode);
   }
   
   /**
    * Utility method for opening multiple objects for writing.
    * 
    * @param oids object ids to open for write.
    * @return ooObj array of objects
    */
   public static ooObj[] openObjectsForUpdate(Session session, ooId[] oids) {
      // 2 is the update open mode
      session.openContainers(oids, 2);
      // All containers are opened before any object is fetched; the result has the same length and
      // order as oids.
      ooObj[] objects = new ooObj[oids.length];
      for (int i = 0; i < oids.length; i++) {
         objects[i] = (ooObj) session.getFD().objectFrom(oids[i]);
      }
      return objects;
   }
   
   /**
    * Gets an object from a single long id. This helper method uses our
    * encoding function for turning the long into an OID.
    */
   public static Object getObjectFromLong(Session session, long oidValue) {
	   // Only valid for ids in the single-long layout built by getLongFromOid.
	   return session.getFD().objectFrom(getOidFromLong(oidValue));
   }
   
   /**
    * Gets an object from a 2 long form of an OID for Objectivity objects.
    * @param oid0
    * @param oid1
    * @return
    */
   public static Object getObjectFromLong(Session session, long oid0, long oid1) {
	   return session.getFD().objectFrom(oid0, oid1);
   }
   
   /**
    * Gets the Objectivity type number of an object.
    * 
    * @param obj
    * @return
    */
   public static long getTypeForObject(ooObj obj) {
	   return obj.getPersistor().getTypeNumber();
   }
   
   /**
    * Gets an id for an object (in the form IGIds). These are what most people
    * think of as a 1 long id.
    * 
    * @param obj
    * @return
    */
   public static long getIdForObject(ooObj obj) {
	   return obj.getPersistor().connectionId();
   }
   
   /**
    * Compares the non-type portion of 2 Ids for equality.
    * 
    * @param oid0
    * @param oid1
    * @return
    */
   public static boolean compareOidsNoType(ooId oid0, ooId oid1) {
	   // Only slot, page, OC and DB are compared; any other part of the two ids is ignored.
	   if ((oid0.getSlot() == oid1.getSlot()) && (oid0.getPage() == oid1.getPage()) && (oid0.getOC() == oid1.getOC()) && (oid0.getDB() == oid1.getDB())) {
		   return true;
	   }
	   return false;
   }
   
   /**
    * Gets a single long SolneVia id from an Objectivity OID.
    * 
    * @param oid
    * @return
    */
   public static long getLongFromOid(ooId oid) {
	      // Packs four 16-bit fields into one long: slot in bits 48-63, page in 32-47, OC in
	      // 16-31, DB in 0-15. Each field is masked to 16 bits first. Example: slot 3, page 2, OC
	      // 5, DB 7 gives 0x0003000200050007.
	      long tempOid = oid.getSlot() & 0xFFFF;
	      tempOid = tempOid << 16;
	      tempOid = (tempOid | ((long) (oid.getPage() & 0xFFFF)));

	      tempOid = tempOid << 16;
	      tempOid = tempOid | ((long) (oid.getOC() & 0xFFFF));

	      tempOid = tempOid << 16;
	      tempOid = tempOid | ((long) (oid.getDB() & 0xFFFF));
	      return tempOid;
   }
   
   /**
    * Gets an Objectivity OID from a single long SolneVia id.
    * 
    * @param oidIn
    * @return
    */
   public static ooId getOidFromLong(long oidIn) {
	   return getPMOidFromLong(oidIn);
   }

   /**
    * Gets the Objectivity OID of an object.
    * 
    * @param obj
    * @return
    */
   public static ooId getOidForObject(ooObj obj) {
	   long longOid = getIdForObject(obj);
	   return getOidFromLong(longOid);
   }

   /**
    * Splits the long into its four 16-bit fields, lowest first: bits 0-15 (the DB field of
    * getLongFromOid), then 16-31, 32-47 and 48-63. Shifting happens on the long before the int
    * cast, so the top field survives. Example: 0x0003000200050007 yields 7, 5, 2, 3.
    */
   public static com.objy.pm.ooId getPMOidFromLong(long oidIn) {
      return new com.objy.pm.ooId(
	        (int)oidIn & 0xFFFF,
	        (int)(oidIn >> 16) & 0xFFFF,
	        (int)(oidIn >> 32) & 0xFFFF,
	        (int)(oidIn >> 48) & 0xFFFF,
	        0L);
  }
  
   /**
    * Keeps only the low 32 bits (the DB and OC fields) and fixes the two upper fields at 1,
    * whatever oidIn holds there.
    */
   public static ooId getContainerOidFromLong(long oidIn) {
	      return new com.objy.pm.ooId(
	        (int)oidIn & 0xFFFF,
	        (int)(oidIn >> 16) & 0xFFFF,
	        1,
	        1,
	        0L);
   }

   /**
    * Same bits as the DB field written by getLongFromOid.
    */
   public static int getDatabaseNumberFromLong(long oidIn) {
      return (int)oidIn & 0xFFFF;
   }

   /**
    * Same bits as the OC field written by getLongFromOid.
    */
   public static int getContainerNumberFromLong(long oidIn) {
      return (int)(oidIn >> 16) & 0xFFFF;
   }
   
   /**
    * Encode an Objectivity type number in a 'short' so it will fit in 
    * our internal data structures.
    * 
    * @param objTypeNum
    * @return
    */
   public static short encodeTypeNumber(long objTypeNum) {
	   // The difference is cast to short, so only type numbers from 967232 to 1032767 round-trip;
	   // others wrap. Example: 1000005 encodes to 5 and decodes back to 1000005.
	   return (short)(objTypeNum - BASE_OBJECTIVITY_TYPE_NUMBER);
   }
   
   /**
    * Decode an Objectivity type number.
    * 
    * @param objTypeNum
    * @return
    */
   public static long decodeTypeNumber(short objTypeNum) {
	   return (objTypeNum + BASE_OBJECTIVITY_TYPE_NUMBER);
   }
   
   /**
    * Encode an enumerated edge kind.
    * 
    * @param edgeKind
    * @return
    */
   public static int encodeEdgeKind(EdgeKind edgeKind) {
	   // Ties the encoding to EdgeKind's declaration order; reordering the constants changes which
	   // kind a given int decodes to.
	   return edgeKind.ordinal();
   }
   
   /**
    * Decode an enumerated edge kind from an ordinal value.
    * 
    * @param edgeKind
    * @return
    */
   public static EdgeKind decodeEdgeKind(int edgeKind) {
	   EdgeKind[] kinds = EdgeKind.values();	   
	   // An int outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException.
	   return kinds[edgeKind];
   }
   
   /**
    * Determine if we are able to find an object with a given Id or not.
    * 
    * @param session
    * @param oid
    * @return
    */
   public static boolean canFindObject(Session session, ooId oid) {
	      try {
	          session.getFD().objectFrom(oid);
	   } catch (ObjectNotFoundException onfe) {
		      return false;		   
	   } catch (Exception e) {
	   }
	      return true;
   }
   
   /**
    * Gets a time stamp in the form of a long.
    * 
    * @return
    */
   public static long getTimeStamp() {
	   return System.currentTimeMillis();
   }
   
   /**
    * Validate the given key from users that is used to add named objects.
    *
    * @param key
    *           A non-whitespace string of characters.
    *
    * @throws IllegalArgumentException If the key argument is null or empty
    */
   public static void validateMapKey(final String key) throws IllegalArgumentException
   {
    	   // Whitespace-only keys are rejected like empty ones.
    	   if (key == null || key.trim().isEmpty()) {
    		   throw new IllegalArgumentException("Unable to add a named object to this map with a null or empty key.");
    	   }
   }
   
   /**
    * Constructs the error message for the FetchCompletedWithErrors exception.
    *
    * @param e  FetchCompletedWithErrors
    *
    * @return   formatted error message
    */
    public static String formatFetchWithErrorsException(FetchCompletedWithErrors e) {
    	final StringBuilder error = new StringBuilder("FetchErrorInfo:");

    	final Vector errors = e.errors();

    	// A null error list yields only the header; each entry goes on its own line, indented with
    	// a tab.
    	if (errors != null) {
    	  for (final Object err : errors) {
    		final FetchErrorInfo errInfo = (FetchErrorInfo) err;

    		error.append(FileUtils.lineSeparator()).append("\t").append(errInfo.getErrorMessage());
    	  }
    	}

       return error.toString();
   }

   /**
    * Constructs the error message for the LockNotGrantedException.
    *
    * @return formatted error message
    */
   public static String formatLockNotGrantedException(final LockNotGrantedException e) {
      final StringBuilder error = new StringBuilder();

      // The transaction block appears only when the exception lists transactions; the
      // ExceptionInfo text is always appended after it.
      if (e.getTransactions() != null) {
         error.append("TransactionInfo:");

         for (final TransactionInfo tranInfo : e.getTransactions()) {
            error.append(FileUtils.lineSeparator()).append("\tA lock could not be obtained for the object [")
                  .append(tranInfo.getOID().getString()).append("].").append(FileUtils.lineSeparator())
                  .append("\tProcess ID : ").append(tranInfo.getProcessID()).append(" | Transaction ID : ")
                  .append(tranInfo.getTransactionID()).append(FileUtils.lineSeparator());
         }
      }

      error.append(formatExceptionInfo(e));

      return error.toString();
   }

   private static String formatExceptionInfo(final ObjyRuntimeException e) {
   	final StringBuilder error = new StringBuilder("ExceptionInfo:");

   	final Vector errors = e.errors();
       if (errors != null) {
     	  for (int i = 0; i < errors.size(); i++) {
     		  // The separator goes before every entry except the first, so there is no trailing
     		  // line break.
     		  if (i > 0) {
     			  error.append(FileUtils.lineSeparator());
     		  }
     		  
     		  final ExceptionInfo exceptionInfo = (ExceptionInfo) errors.get(i);
    		  error.append("\t").append(exceptionInfo.getMessage());
     	  }
       }
       
       return error.toString();
   }
 
   /**
    * Formats messages for {@link ObjyRuntimeException}s in a more user-friendly fashion than the default 
    * message contained in the exception.
    *
    * @return formatted error message
    */
   public static String formatObjyRuntimeException(final ObjyRuntimeException e) {
	   // Subtypes are checked before the generic format; the LockNotGrantedException output
	   // already includes the ExceptionInfo part.
	   if (e instanceof LockNotGrantedException) {
		   return formatLockNotGrantedException((LockNotGrantedException)e);
	   } else if (e instanceof FetchCompletedWithErrors) {
		   return formatFetchWithErrorsException((FetchCompletedWithErrors)e);
	   } else {
		   return formatExceptionInfo(e);
	   }
   }

    public static void main(String[] args) {
       long oid = 24206946781560845L;
       ooId objyOid = ObjectivityUtilities.getPMOidFromLong(oid);
       System.out.println(objyOid.getString());
   }
}
