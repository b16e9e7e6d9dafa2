/*
 * Finds the running library version once from a matching jar manifest and returns it as a Version,
 * reads and writes version strings held in stored configuration objects, and decides compatibility
 * and upgrade needs. getCurrent lazily runs the private constructor, whose manifest scan sets the
 * static version string. Database-side checks either query the first IGConfiguration object or
 * probe the schema for classes whose presence marks a release level.
 */
package com.solnevia.impl;

import com.solnevia.StorageException;
import com.solnevia.VersionException;
import com.solnevia.impl.schema.SchemaManager;
import com.objy.as.app.d_Class;
import com.objy.as.app.d_Module;
import com.objy.db.app.Iterator;
import com.objy.db.app.Session;
import com.objy.db.internal.Query;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionManager {
    public static final Logger logger = LoggerFactory.getLogger(VersionManager.class.getName());
    /**
     * Key under which the version string is stored in both PersistentConfiguration and
     * IGConfiguration objects.
     */
    public static String VERSION_PERSISTENT_CONFIGURATION_NAME = "SolneVia Database Version";
    
	private static final String VERSION_KEY = "Implementation-Version";
    private static final String CREATED_BY_KEY = "Created-By";
    private static final String CREATED_BY_VALUE = "Objectivity, Inc.";
    private static final String IMPL_TITLE_KEY = "Implementation-Title";
    private static final String IMPL_TITLE_VALUE = "ig-core";
	/**
	 * Held until the manifest scan succeeds, and reported as the stored version when none was
	 * persisted.
	 */
	private static final String DEFAULT_VERSION = "0.0.0";
	public static final String BASE_VERSION = "3.0.0";
	public static final String THREE_DOT_ONE = "3.1.0";
	public static final String THREE_DOT_TWO = "3.2.0";
	public static final String THREE_DOT_THREE = "3.3.0";
	public static final String THREE_DOT_FOUR = "3.4.0";

	
	private static String version = DEFAULT_VERSION;
	/**
	 * Only marks that the manifest scan has run; the version itself lives in the static field
	 * above.
	 */
	private static VersionManager INSTANCE = null;

	
	private VersionManager() {
		try {
			// Every manifest visible to the class loader is examined in order, and the first one
			// whose Created-By and Implementation-Title both match supplies the version.
			Enumeration<URL> resources = getClass().getClassLoader().getResources("META-INF/MANIFEST.MF");
			Manifest manifest = null;
			
		    while (resources.hasMoreElements()) {
		        URL url = resources.nextElement();
		        URLConnection urlConnection = url.openConnection();
		        // Jar entries expose a parsed manifest directly; other URLs are read and parsed
		        // from their stream, which is closed even if parsing fails.
		        if (urlConnection instanceof JarURLConnection) {
		        	manifest = ((JarURLConnection)urlConnection).getManifest();
		        }
		        else {
		        	InputStream in = url.openStream();
		        	try {
		        		manifest = new Manifest(in);
		        	} finally {
		        		in.close();
		        	}
		        }
		        if (manifest == null)
		        	continue;
		        Attributes attribs = manifest.getMainAttributes();

		        if (validateJarSource(attribs.getValue(CREATED_BY_KEY), attribs.getValue(IMPL_TITLE_KEY))) {
		        	// If the matching manifest lacks Implementation-Version this stores null, and
		        	// the parse in getCurrent then throws.
		        	version = attribs.getValue(VERSION_KEY);
		        	logger.debug(" Version (" + version + ") is validated.");
		        	return;
		        }
				
		    }
		} catch (IOException ioe) {
            throw VersionException.READ_IG_VERSION_EXCEPTION(ioe);
		}
		
        // Reached only when no manifest matched; an IOException instead ends the scan at once with
        // a read exception.
        throw VersionException.UNKNOWN_VERSION_EXCEPTION();
	}
	
	
	private static void logSourceInfo(String createdBy, String implTitle) throws IOException {
		if ((createdBy != null) && (implTitle != null)) {
			String output = " Invalid Jar Manifest Details: ";
			output += CREATED_BY_KEY + ": " + createdBy + " ";
			output += IMPL_TITLE_KEY + ": " + implTitle;
			logger.trace(output);
		}
    }
	
	
	/**
	 * Both values must be present and equal the expected constants exactly; a null in either gives
	 * false.
	 */
	private static boolean validateJarSource(String createdBy, String implTitle) throws IOException {
		boolean isValid;
		
        isValid = ((createdBy != null) && (createdBy.equals(CREATED_BY_VALUE)) && (implTitle != null) &&  (implTitle.equals(IMPL_TITLE_VALUE)));
		
		return isValid;
	}
	
	
	public static void initializePersistedGraphVersion(Session session) {
		
		try {
			// The write runs in its own transaction; any failure is wrapped as a version error,
			// and the finally block aborts a transaction left open by a failure before commit.
			session.begin();
			PersistentConfiguration config = new PersistentConfiguration(session);
			config.setConfigurationStringValue(VERSION_PERSISTENT_CONFIGURATION_NAME, getCurrent().getVersionString());
			session.commit();
			
		} catch (Exception e) {
			throw StorageException.VERSION_ERROR(e);
		}
		finally {
			if (session.isOpen()) session.abort();
		}
	}
	
	
	public static void setPersistedGraphVersion(PersistentConfiguration config, String version) {
		config.setConfigurationStringValue(VERSION_PERSISTENT_CONFIGURATION_NAME, version);
	}
	
	
	public static Version getPersistedGraphVersion(PersistentConfiguration config) {
		String v = config.getConfigurationStringValue(VERSION_PERSISTENT_CONFIGURATION_NAME);
		// A missing or empty entry is reported as version 0.0.0 rather than raising an error.
		if ((v == null) || (v.equals(""))) {
			// no stored version string, fall back to the default version
			v = DEFAULT_VERSION;
		}
		
		return Version.parseVersionString(v);
	}
	
	
	public static Version getDatabaseVersion()
	{
	    String v = null;
	    Iterator cfg = null;
	    
	    try
	    {
    	    // Only the first IGConfiguration object returned is consulted; a missing object or an
    	    // empty value raises an error that names the base version 3.0.0.
    	    cfg = new Query(IGConfiguration.class.getName()).execute();

            if (cfg.hasNext())
            {
                v = ((IGConfiguration) cfg.next()).getConfigurationStringValue(VERSION_PERSISTENT_CONFIGURATION_NAME);
            }

            if ((v == null) || (v.isEmpty()))
            {
                // By default, the oldest released version is 3.0.0.
                throw VersionException.READ_DATABASE_VERSION_EXCEPTION(VersionManager.BASE_VERSION, null);
            }
	    }
	    finally
	    {
	        // The iterator is closed on every path, including when the error above is thrown.
	        if (cfg != null && cfg.isOpen()) cfg.close();
	    }
	    
	    return Version.parseVersionString(v);
	}
	
	
	public static void setDatabaseVersion(String version)
	{
        updateConfigurationValue(VERSION_PERSISTENT_CONFIGURATION_NAME, version);
	}

	
	private static void updateConfigurationValue(String name, String value)
	{
        Iterator cfg = null;
        
        try
        {
            cfg = new Query(IGConfiguration.class.getName()).execute();
            
            // Only the first configuration object is updated; if none exists nothing is stored and
            // an exception carrying the name and value is raised.
            if (cfg.hasNext())
            {
                IGConfiguration config = (IGConfiguration) cfg.next();
                    
                config.setConfigurationStringValue(name, value);
            }
            else
            {
                throw VersionException.SET_VERSION_EXCEPTION(name, value, new Exception("Unable to find IG Configuration."));
            }
        }
        finally
        {
            if (cfg != null && cfg.isOpen()) cfg.close();
        }
	}
	
	
	public static void setSchemaVersion(String value)
	{
        updateConfigurationValue(SchemaManager.SCHEMA_VERSION_NAME, value);
	}
	
	
	public static synchronized Version getCurrent() {
		// Synchronized so the manifest scan runs once; if the constructor throws, INSTANCE stays
		// null and the next call scans again. Each call returns a freshly parsed Version.
		if (INSTANCE == null) {
			INSTANCE = new VersionManager();
		}
		return Version.parseVersionString(version);
	}
	
	
	public static void licensedFor(float licensedVersion)
	{
		// the license is rejected when its major version is below the current major version
        Version thisVersion = VersionManager.getCurrent();
		// Only the integer part of the licensed version counts: with current major 3, 2.9 floors
		// to 2 and is rejected, while 3.0 or 3.5 pass.
		if (Math.round(Math.floor(licensedVersion)) < thisVersion.getMajorVersion()) {
            throw StorageException.LICENSE_VERSION_UNSUPPORTED(Float.toString(licensedVersion), thisVersion.getVersionString());
		}
	}
	
	
	public static final void checkRequiresUpgrade() throws VersionException {
 		Version thisVersion = VersionManager.getCurrent();
		// Only 3.3 and 3.4 runtimes are handled: a 3.3 runtime needs the 3.2 marker class in the
		// schema, a 3.4 runtime needs the 3.4 marker, and any other runtime version throws.
		boolean thisVersion3dot3 = thisVersion.isMajorMinorVersionEqual(Version.parseVersionString("3.3.0"));
		boolean thisVersion3dot4 = thisVersion.isMajorMinorVersionEqual(Version.parseVersionString("3.4.0"));
		
		if (thisVersion3dot3) {
			if (isLessThan3dot2()) {
				throw VersionException.REQUIRES_UPGRADE(thisVersion);
			}
		}
		else if (thisVersion3dot4) {
			if (isLessThan3dot4()) {
				throw VersionException.REQUIRES_UPGRADE(thisVersion);
			}
		}
		else
			throw new RuntimeException("This version (3.3/3.4) of the version compatibility algorithm is out of date.");
	}
	

	/**
	 * Symmetric check: equal major and minor always pass, 3.2 and 3.3 pass in either order, and
	 * for example 3.1.0 against 3.2.0 returns false; revisions and custom parts are ignored.
	 */
	public static final boolean isCompatible(Version thisVersion, Version otherVersion) {
		// same major/minor versions are compatible; 3.2 and 3.3 are also compatible with each other

		if (otherVersion.isMajorMinorVersionEqual(thisVersion))
			return true;
		else if (thisVersion.isMajorMinorVersionEqual(Version.parseVersionString("3.2.0")) && otherVersion.isMajorMinorVersionEqual(Version.parseVersionString("3.3.0")))
			return true;
		else if (thisVersion.isMajorMinorVersionEqual(Version.parseVersionString("3.3.0")) && otherVersion.isMajorMinorVersionEqual(Version.parseVersionString("3.2.0")))
			return true;
		
		return false;
	}

	
    /**
     * Specifically checks whether or not Version 3.0 or less (i.e. not 3.1)
     */
    public static boolean isLessThan3dot0()
    {
        // If the IGConfiguration does not exist, then we are below 3.1. so let's assume 3.0
        return d_Module.top_level().resolve_class("IGConfiguration", 0, "solnevia_impl") == null;
    }
    
	public static boolean isLessThan3dot1() {
		// check for schema in class resolution.. 
		d_Class dClass = null;
		// The schema is probed by class name and module; if that class is absent the database is
		// treated as older than 3.1.
		dClass = d_Module.top_level().resolve_class("PersistentDataPolicy", 0, "com_solnevia_policies_impl");
		return dClass == null ? true : false;
	}
	
	
	public static boolean isLessThan3dot2() {
		d_Class dClass = null;
		// Same probe as isLessThan3dot1, using a class whose absence marks a schema older than
		// 3.2.
		dClass = d_Module.top_level().resolve_class("PersistentPlacement", 0, "com_solnevia_impl_plugins_pbp_persistent");
		return dClass == null ? true : false;		
	}


	public static boolean isLessThan3dot4()
	{
		d_Class dClass = null;
		// Absence of this class marks a schema older than 3.4; checkRequiresUpgrade relies on it
		// for 3.4 runtimes.
		dClass = d_Module.top_level().resolve_class("MultiVArrayChunkExtra", 0, "solnevia_impl");
		return dClass == null ? true : false;
	}
}
