/*
 * A StorageException subtype for failures in detecting, reading, setting or matching graph and
 * database versions. Static factories build each case with a fixed message and an optional cause,
 * and callers throw what they return. Because the class extends StorageException, any handler that
 * catches StorageException also catches these version errors.
 */
package com.solnevia;

import com.solnevia.impl.Version;

/**
 * Represents an error during IG version detection.
 *
 */
public class VersionException extends StorageException {

   /**
    * The detected database version is shown in brackets, and no cause is attached.
    */
   public static VersionException INCOMPATIBLE_VERSION(String databaseVersion) { return
      new VersionException("Unable to connect to this version of an IG database with the current" +
                           " IG version ["+databaseVersion+"]."); }
   
   public static VersionException READ_IG_VERSION_EXCEPTION(Throwable t) {
      return new VersionException("Unable to determine IG version. If you have any questions," +
                                  " please contact the customer support department at" +
                                  " support@vendor.example or call 1.800.555.0199.", t);
   }
   
   /**
    * minVersion is spliced directly after "pre-", so "2.0" produces "upgrade a pre-2.0 database".
    */
   public static VersionException READ_DATABASE_VERSION_EXCEPTION(String minVersion, Throwable t) {
      return new VersionException("Unable to determine database version. Possible cause: Attempting to upgrade a pre-" +
                                  minVersion + " database.  If you have any questions," +
                                  " please contact the customer support department at" +
                                  " support@vendor.example or call 1.800.555.0199.", t);
   }
   
   /**
    * The version name and value appear together in one bracket, separated by a comma, for example
    * "[build, 3.1]".
    */
   public static VersionException SET_VERSION_EXCEPTION(String userVersionName, String userVersion, Throwable t) {
      return new VersionException("Unable to set version configuration [" + userVersionName + ", " + userVersion +
                                  "] in the database.  If you have any questions," +
                                  " please contact the customer support department at" +
                                  " support@vendor.example or call 1.800.555.0199.", t);
   }

   /**
    * Takes no parameters and attaches no cause, because it reports a version that could not be
    * checked at all.
    */
   public static VersionException UNKNOWN_VERSION_EXCEPTION() {
      return new VersionException("Version cannot be validated.  This could be due to a problem accessing the" +
                                  " MANIFEST.MF file in the SolneVia.jar.  Please contact the" +
                                  " customer support department at" +
                                  " support@vendor.example or call 1.800.555.0199.");
   }
   
   /**
    * Calls getVersionString on databaseVersion, so a null Version throws a NullPointerException
    * before this exception is created.
    */
   public static VersionException REQUIRES_UPGRADE(Version databaseVersion)
   {
       return new VersionException("The database system requires an upgrade to be compatible with this version of IG ["
                               + databaseVersion.getVersionString() + "]. To upgrade, you can use the 'igupgrade' tool.");
   }

   public VersionException() {
   }

   /**
    * These constructors only forward to StorageException, so message and cause handling are the
    * same as in the parent type.
    */
   public VersionException(String message, Throwable cause) {
      super(message, cause);
   }

   public VersionException(String message) {
      super(message);
   }

   public VersionException(Throwable cause) {
      super(cause);
   }
}
