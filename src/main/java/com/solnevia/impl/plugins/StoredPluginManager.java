package com.solnevia.impl.plugins;

import com.solnevia.GraphDatabase;
import com.solnevia.impl.util.ConvertUtil;
import com.solnevia.impl.util.FileUtils;
import com.solnevia.plugins.PluginBundle;
import com.solnevia.plugins.PluginException;
import com.solnevia.plugins.PluginManager;
import com.solnevia.transformation.impl.graphml.GraphMLFormatter;
import com.solnevia.transformation.impl.json.JSONFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A plugin manager is utilized for managing and storing plugins within the database.  The plugins can be added through loading.
 * 
 *
 *@param <T>    Plugin bundle type the class manages.
 */
public class StoredPluginManager<T extends PluginBundle> implements PluginManager<T>
{
	public static final String ARRAY_ELEMENT_DELIMITER = ";";

	/**
	 * Plugins are keyed by name: the jar file name without its last extension, or the simple class
	 * name for built-in formatters.
	 */
	protected static final Logger log = LoggerFactory.getLogger(StoredPluginManager.class);
	
	private static final Class<?>[] DEFAULT_FORMATTER_PLUGINS = { GraphMLFormatter.class, JSONFormatter.class };

	private HashMap<String, PluginBundleBase> activePlugins;

	private String pluginDirectory;

	private Class<? extends PluginBundleBase> pluginClass;

	private GraphDatabase graphDatabase;
	
	/**
	 * Constructor for the plugin manager.
	 * 
	 * @param pluginClass
	 *            Class type the plugin manager handles.
	 */
	protected StoredPluginManager(Class<? extends PluginBundleBase> pluginClass)
	{
		this.pluginClass = pluginClass;
		this.activePlugins = new HashMap<String, PluginBundleBase>();
	}

	/**
	 * An entry with the same name is replaced.
	 */
	private void addPlugin(String className, PluginBundleBase bundle)
	{
		activePlugins.put(className, bundle);
	}

	/**
	 * Get the plugin specified from the manager.
	 * 
	 * @param pluginName
	 *            of the plugin to get the plugin
	 * @return PluginBundle that is associated with that name.
	 * @throws PluginException
	 */
	public T getBundle(String pluginName) throws PluginException
	{
		T result = null;
		if (activePlugins.containsKey(pluginName)) {
			result = (T) activePlugins.get(pluginName);
			result.reset();
		}
		return result;
	}

	@Override
	public Set<String> getPluginNames() {
		// This is the live key view of the map, so it reflects plugins added or cleared later.
		return activePlugins.keySet();
	}

	
	/**
	 * Remembers the directory and database for later imports, and creates the directory if it is
	 * missing. Names already active are skipped, so a repeated call does not reload them. A
	 * failing jar is logged and does not stop the rest. Defaults are added last, so a default
	 * replaces a stored plugin with the same name.
	 */
	protected void loadStoredPlugins(String pluginLocation, GraphDatabase graphDatabase)
	{
		this.pluginDirectory = pluginLocation;
		this.graphDatabase = graphDatabase;
		
		File directory = new File(pluginLocation);
		// If the directory does not exist create one.
		if (directory.exists() || directory.mkdirs()) {
			String[] fileNames = directory.list();

			List<PluginFile> fileList = new ArrayList<PluginFile>();
			for (String fileName : fileNames) {
				File f = new File(directory.getAbsolutePath(), fileName);
				if (f.isFile()) {
					PluginFile pFile = new PluginFile(f);
					if (pFile.isValid()) {
						fileList.add(pFile);
					}
					else {
						log.warn("Extension of plugin file (" + pFile.getFileName() + ") is unrecognizable. Needs to have the extension " + "jar" + ".");
					}
				}
			}

			// Sort the list so that we are loading them in order
			Collections.sort(fileList);

			for (PluginFile file : fileList) {
				try {
					if (!activePlugins.containsKey(file.getName())) {
						unpack(file);
					}
				}
				catch (Exception e) {
					log.error("Exception while loading " + pluginClass.getName() + " plugin at " + file.getFilePath() + ".", e);
				}
			}
			
			addDefaultPlugins();
		}
	}
	
	private void addDefaultPlugins() {
		if (pluginClass.equals(FormatterBundleImpl.class)) {
			// The loop variable hides the field, which is why the bundle is created through
			// this.pluginClass. Each default gets its own bundle instance.
			for (Class<?> pluginClass : DEFAULT_FORMATTER_PLUGINS) {
				String className = pluginClass.getSimpleName();
				try {
					PluginBundleBase pluginBundle = (PluginBundleBase) this.pluginClass.newInstance();
					pluginBundle.setGraphDatabase(this.graphDatabase);
					pluginBundle.parseClass(pluginClass);
					//TODO this may break down if the pluginClass is not a Formatter...
					log.debug("Storing {}.", pluginBundle.toString());
					addPlugin(className, pluginBundle);
				}
				catch (Exception e) {
					log.error("Unable to load default plugin {} due to exception.", className, e);
				}
			}
		}
	}

	/**
	 * The file is marked as loaded before any class is read. It therefore stays marked even when
	 * loading throws or the bundle ends up inactive. Returns true only for an active bundle, which
	 * is the only kind kept.
	 */
	private boolean unpack(PluginFile file) throws Exception
	{
		boolean result = false;

		@SuppressWarnings("unchecked")
		PluginBundleBase pluginBundle = (PluginBundleBase) pluginClass.newInstance();
		pluginBundle.setGraphDatabase(graphDatabase);

		// Set that this file is loaded
		file.markAsLoaded();

		loadClasses(PluginFile.doUnzip(file.getFilePath()), pluginBundle, FileUtils.getURLClassLoader(file.getFilePath()));

		// If we have managed to get at least some.
		if (pluginBundle.isActive()) {
			// We need to update our plugin manifest.
			log.debug("Storing {}.", pluginBundle.toString());
			addPlugin(file.getName(), pluginBundle);
			result = true;
		}
		else {
			log.debug("Unable to store plugin {}.", pluginBundle.toString());
			pluginBundle.clear();
		}

		return result;
	}
	
	/**
	 * Imports a plugin.
	 * 
	 * @param fileLocation
	 *            Location of the plugin file that needs to be imported.
	 * @param overwrite
	 *            overwrite the plugins that exist with the same name.
	 * @return True if plugin gets loaded properly.
	 * @throws PluginException
	 */
	@Override
	public boolean importPlugin(String fileLocation, boolean overwrite) throws PluginException
	{
		boolean result = false;

		PluginFile pluginFile = null;
		try {
			log.trace("Importing plugin at {}", fileLocation);
			
			// Verify that the plugin exists and has the correct extension.
			File file = new File(fileLocation);
			if (file.exists() && PluginFile.getExtension(file.getName()).equals("jar")) {
				String pluginName = file.getName();
				if (pluginName.indexOf('.') > 0) {
					pluginName = pluginName.substring(0, pluginName.lastIndexOf('.'));
				}

				File copyFile = new File(pluginDirectory + File.separator + file.getName());
				if (!pluginName.contains(".isLoaded_")) {
					if (overwrite || !activePlugins.containsKey(pluginName)) {
						// Copy into directory and unpack it if it isn't already loaded.
						if (overwrite && copyFile.exists() && !copyFile.getCanonicalFile().equals(file.getCanonicalFile())) {
							copyFile.delete();
						}
						copy(file, copyFile);

						pluginFile = new PluginFile(copyFile);
						result = unpack(pluginFile);
					}
				}
				else if (copyFile.exists()) {
					throw PluginException.ALREADY_LOADED_EXCEPTION();
				}
				else {
					throw PluginException.INVALID_LABEL_EXCEPTION();
				}
			}
			else {
				log.debug("Not able to find plugin at {}. Must have the correct extension {}.", fileLocation, "jar");
				throw PluginException.INCORRECT_FORMAT_EXCEPTION();
			}
		}
		catch (Exception e) {
			log.debug("Exception: Plugin Manager Import Handling.",e);
			// PluginExceptions pass through unchanged; anything else is wrapped with the file
			// location.
			if (e instanceof PluginException) {
				throw (PluginException) e;
			}
			else {
				throw new PluginException("Exception while attempting to import file at " + fileLocation + ".", e);
			}
		}

		return result;
	}
	
	/**
	 * Arrays are split on ";" and each piece is converted to the component type, e.g. int[] from
	 * "1;2;3" gives {1, 2, 3}. String.split drops trailing empties, so "1;2;" gives two elements,
	 * and "" gives one empty element.
	 */
	public final static Object getValueFromString(Class<?> fieldType, String value)
	{
		Object result = null;
		if (!fieldType.isArray()) {
			result = ConvertUtil.convert(value, fieldType);
		}
		else {
			Class<?> elementType = fieldType.getComponentType();
			String[] elementValues = value.split(ARRAY_ELEMENT_DELIMITER);
			Object array = Array.newInstance(elementType, elementValues.length);
			for (int i = 0; i < elementValues.length; i++) {
				Object elementValue = ConvertUtil.convert(elementValues[i], elementType);
				Array.set(array, i, elementValue);
			}
			result = array;
		}
		return result;
	}
		
	/**
	 * All checks run before any stream is opened. An existing destination is never overwritten. A
	 * directory destination takes the source file name. A destination without a parent is checked
	 * against the working directory.
	 */
	private static void copy(File src, File dst) throws IOException {

		  log.debug("Copying file ({}) to new location ({})",src.getAbsolutePath(),dst.getAbsolutePath());
		  
		  // Check to ensure that the source is valid...
		    if (!src.exists()) {
		      throw new IOException("FileCopy: " + "no such source file: "
		         + src.getAbsolutePath());
		    }
		    if (!src.isFile()) {
		      throw new IOException("FileCopy: " + "can't copy directory: "
		         + src.getAbsolutePath());
		    }
		    if (!src.canRead()) {
		      throw new IOException("FileCopy: " + "source file is unreadable: "
		         + src.getAbsolutePath());
		    }

		    // if the destination is a directory then use the source file name
		    // and the destination directory to create the new file
		    if (dst.isDirectory()) {
		      dst = new File(dst, src.getName());
		      
		    }

		    // an existing destination file is never overwritten
		    if (dst.exists()) {
		      if (!dst.canWrite()) {
		        throw new IOException("FileCopy: "
		            + "destination file is unwriteable: " + dst.getAbsolutePath());
		      }
		      else {
		        throw new IOException("FileCopy: " 
		          + "existing file " + dst.getName() + " was not overwritten.");
		      }
		    } else {
		      String parent = dst.getParent();
		      if (parent == null) {
		        parent = System.getProperty("user.dir");
		      }
		      File dir = new File(parent);
		      if (!dir.exists()) {
		        throw new IOException("FileCopy: "
		            + "destination directory doesn't exist: " + parent);
		      }
		      if (dir.isFile()) {
		        throw new IOException("FileCopy: "
		            + "destination is not a directory: " + parent);
		      }
		      if (!dir.canWrite()) {
		        throw new IOException("FileCopy: "
		            + "destination directory is unwriteable: " + parent);
		      }
		    }
		    
		    // Now, actually copy the files
		    
		    FileInputStream fis = null;
		    FileOutputStream fos = null;
		    try {
		      fis = new FileInputStream(src);
		      fos = new FileOutputStream(dst);
		      byte[] buf = new byte[4096];
		      int i = 0;
		      // read returns -1 only at end of file. Only the i bytes actually read are written.
		      while ((i = fis.read(buf)) != -1) {
		        fos.write(buf, 0, i);
		      }
		    }
		    finally {
		      // Close failures are swallowed so the second stream is still closed. An exception
		      // from the copy loop still propagates.
		      if (fis != null) {
		        try {
		          fis.close();
		        }
		        catch (IOException e) {
		        }
		      }
		      if (fos != null) {
		        try {
		          fos.close();
		        }
		        catch (IOException e) {
		        }
		      }
		    }		  
	}
	
	private final void loadClasses(List<String> fileIt, PluginBundleBase pluginBundle, ClassLoader classLoader) throws Exception
    {
        String className = null;
        for (String fileName : fileIt) {
            
            // Get the class out of the file entity.
            className = fileName.substring(0,fileName.indexOf(".")).replace("/", ".");

            // Load the class if it isn't an anonymous inner class.
            //TODO anon class detection algorithm needs improvement
            if ( !isAnonymousInnerClass(className) ) {
                Class<?> newClass = classLoader.loadClass(className);
                Object[] persistentTypes = pluginBundle.parseClass(newClass);
                if (persistentTypes != null) {
                    log.debug("Storing type {} with object {}.", persistentTypes);
                }
            }
        }
    }

    private boolean isAnonymousInnerClass(String className) {
        return className.endsWith("$1") || className.endsWith("$2") || className.endsWith("$3");
    }

	/**
	 * Clears out the plugin manager.  It unloads all plugins.
	 */
	protected void clear()
	{
		if (activePlugins != null && activePlugins.size() > 0)  {
			for (PluginBundleBase bundle : activePlugins.values()) 
			{
				// Go through and unstore all plugin bundles, in case they have different
				// Type objects in them.
				bundle.clear();
				bundle = null;
			}
			activePlugins.clear();
		}
	}

	
}
