package com.solnevia.impl.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class monitors a directory for changes to file contents, additions and deletions. The use of this
 * class is to call the method <code>poll</code> for the directory to be scanned and any required changes
 * discovered.
 */
public abstract class DirectoryMonitor
{
	private static final Logger logger = LoggerFactory.getLogger(DirectoryMonitor.class);
	
	public enum FileEvent
	{
		/**
		 * Change kinds passed to changeDetected.
		 */
		ADDED, MODIFIED, DELETED
	}
	
    private File _root = null;
    /**
     * Maps each known file to its last seen modification time; created on the first successful
     * poll.
     */
    private HashMap<File, Long> _fileMap = null;
    private FilenameFilter _extFilter = null;
	
	
	public DirectoryMonitor(String directory) throws IOException
	{
		this(directory, null);
	}
	
	
    /**
     * Create a DirectoryMonitor instance.
     * @param directory The directory to scan.
     * @param types A comma separated list of file types to include in the scan. If null, all are included.
     * @throws IOException Thrown if the target path is not a directory.
     */
	public DirectoryMonitor(String directory, String types) throws IOException
	{
        logger.debug("Initializing DirectoryMonitor for {} with file types {}", directory, types);
        _root = new File(directory);
        _extFilter = new ExtensionFilter(types);

        if (!_root.isDirectory())
            throw (new IOException("The path given for monitoring is not a directory [" + directory + "]"));		
	}
	
	
	/**
	 * Check if any files have been added, deleted or changes from previous scans and make
	 * appropriate callbacks to the implementers of this class.
	 */
	public void poll()
	{
        logger.debug("Scanning monitored directory for changes : {}", _root);

        // Get a list of all files in the directory
        File[] files = null;
        try
        {
        	// listFiles returns null if the directory cannot be read; poll then reports nothing,
        	// not even deletions.
        	files = _root.listFiles(_extFilter);
        }
        catch (SecurityException se)
        {
        	logger.warn("Security exception monitoring directory {}, check permissions", se.toString());
        }
        catch (Exception e)
        {
        	logger.warn("General fault monitoring directory {} : ", e.toString(), e.toString());
        }
        
        // The directory could not be listed
        if (files == null)
        {
        	return;
        }
        
        HashSet<File> foundSet = new HashSet<File>(files.length);
        // On the first poll the map is empty, so every matching file is reported as ADDED.
        if (_fileMap == null)
        {
        	_fileMap = new HashMap<File, Long>(files.length);
        }

        // Run through the array of found files to determine any changes
        for (File file : files)
        {
            logger.trace("Checking for changes in file {}", file);	
            // Added before the directory check, yet directories never enter the map, so they never
            // raise events.
            foundSet.add(file);
            
            // Skip any files that are actually directories.
            if (file.isDirectory())
            {
                continue;
            }
        	
            // Compare the last modified times with those found in the map
        	Long 	timeStamp = _fileMap.get(file);
        	long 	date = file.lastModified();
        	
        	// If this was in the old map, compare the modified times
        	if (timeStamp != null)
        	{
        		// Any difference counts, including an older time. A file removed after listing
        		// reads as 0 and shows as MODIFIED.
        		if (timeStamp.longValue() != date)
        		{
        			changeDetected(file, FileEvent.MODIFIED);
        			_fileMap.put(file, new Long(date));
        		}
        	}
        	// Record the current time for this file
        	else
        	{
    			changeDetected(file, FileEvent.ADDED);
    			_fileMap.put(file, new Long(date));
        	}
        }
        
        // Check the current found set with the last time's list of files to check for deletions.
        for (Iterator<File> iter = _fileMap.keySet().iterator(); iter.hasNext();)
        {
        	File file = iter.next();
        	if (!foundSet.contains(file))
        	{
    			changeDetected(file, FileEvent.DELETED);
    			iter.remove();
        	}
        }
	}
	
	
	public abstract void changeDetected(File file, FileEvent event);
	
	
	private class ExtensionFilter implements FilenameFilter
	{
		private static final String EXT_DELIM = ",";
		private String[] _extArray = null;
		
	    public ExtensionFilter(String extensions)
	    {
	    	// Split the file types list onto the array as an OR condition.
	    	if (extensions != null && !extensions.isEmpty())
	    	{
	    		// Entries are not trimmed, so "xml, txt" looks for the suffix " txt".
	    		_extArray = extensions.split(EXT_DELIM);
	    	}
	    }

	    public boolean accept(File dir, String name)
	    {
	    	if (_extArray == null)
	    	{
		    	// This is the 'match everything' condition
	    		return true;
	    	}
	    	else
	    	{
		    	// Compare the filename with the OR set of extensions
		        for (String literal : _extArray)
		        {
		            // Plain suffix match, not a true extension check: "ml" also matches "a.xml".
		            // The filter applies to directories too.
		            if (name != null
		            	&& name.endsWith(literal))
		            {
		            	return true;
		            }
		        }
		        return false;
	    	}
	    }
	}
}
