package com.solnevia.impl.util;

import java.io.File;
import java.net.URL;

public class FileUtils
{
	/**
	 * Falls back to "\n" if the property is missing or cannot be read.
	 */
	private static String LINE_SEPARATOR = null;

	static
	{
		try
		{
		    LINE_SEPARATOR = System.getProperty("line.separator", "\n");
		}
		catch(Exception e)
		{
		    LINE_SEPARATOR = "\n";
		}
	}

	public static String lineSeparator()
	{
		return LINE_SEPARATOR;
	}
	

	/**
	 * Accepts a file path and returns a pathless filename string.
	 * @param path
	 * @return
	 */
	public static String getFileName(String path)
	{
        // Returns the name between the last separator and the last dot. "/data/lib.v2.jar" gives
        // "lib.v2"; without a dot, or with a leading dot only, it gives "".
        String filename = new String();
        
        int startPos = 0; 
        int endPos;
        if ((endPos = path.lastIndexOf('.')) > 0)            
        {
        	// The platform separator is tried first; "/" is used only when that separator is
        	// absent.
        	if (path.indexOf(File.separatorChar) >= 0)
        	{
        		startPos = path.lastIndexOf(File.separatorChar) + 1;
        	}
        	else if (path.indexOf("/") >= 0)
        	{
        		startPos = path.lastIndexOf("/") + 1;        		
        	}
        	if (startPos <= endPos)
        	{
        		filename = path.substring(startPos, endPos);
        	}
        }
        return filename;		
	}
	
	/**
	 * Get the file directory location from the path specified.
	 * @param path
	 * @return
	 */
	public static String getFileDirectory(String path)
	{
        // "/data/x.jar" gives "/data"; "x.jar" and "" give "", and so does "/x".
        if (!path.isEmpty() && path.indexOf(File.separatorChar) >= 0)            
        {
        	return path.substring(0, path.lastIndexOf(File.separatorChar)); 
        }
        else if (!path.isEmpty() && path.indexOf("/") >= 0)
    	{
        	return path.substring(0, path.lastIndexOf("/"));
    	}
    	else
    	{
    		return "";    		
    	}
	}
	
	/**
	 * Get an instance of a class loader for a jar specified by the path.
	 * @param jarPath
	 * @return
	 * @throws Exception
	 */
	public static CloseableJarClassLoader getURLClassLoader(String jarPath) throws Exception
	{
		// Build a jar URL for the path and load it with the context class loader as parent.
		URL jar = new URL("jar", "", "file:" + jarPath + "!/");
		// Builds the URL "jar:file:<path>!/". The caller owns the loader and should close it to
		// release the jar.
		CloseableJarClassLoader classLoader = new CloseableJarClassLoader(new URL[]{jar}, Thread.currentThread().getContextClassLoader());
		
	    return classLoader;
	}

}
