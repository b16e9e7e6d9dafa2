package com.solnevia.impl.plugins;

import com.solnevia.impl.GraphProperties;
import com.solnevia.impl.SolneVia;
import com.solnevia.plugins.PluginBundle;
import com.solnevia.plugins.PluginManagementFactory;
import com.solnevia.plugins.PluginManager;
import com.solnevia.plugins.types.FormatterBundle;
import com.solnevia.plugins.types.NavigatorBundle;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginManagementFactoryImpl implements PluginManagementFactory {

	private static final String PLUGINS_DIRECTORY_PATH = "PluginsDirectoryPath";

	public static final String NAVIGATOR_FOLDER_NAME = "navigators";
	
	public static final String FORMATTER_FOLDER_NAME = "formatters";
	
	public static final String USER_LIBRARY_FOLDER_NAME = "lib";
	/*
	 * A map to hold instances of the plugin management objects for the different stored plugin types.
	 */
	private Map<String, StoredPluginManager<?>> _managers;
	/*
	 * Root directory of the stored plugins.
	 */
	private String _pluginDirectory;
	
	/*
	 * We maintain an instance of the graph database.
	 */
	private SolneVia _graph;
	/*
	 * Set once the user libraries have been loaded.
	 */
	private boolean _userLibrariesLoaded = false;
	
	private static Logger logger = LoggerFactory.getLogger(PluginManagementFactoryImpl.class);	
	
	/*
	 * Map to associate a plugin bundle interface with its implementation.
	 */
	private static Map<Class<? extends PluginBundle>, Class<? extends PluginBundleBase>> _interface2Impl = new HashMap<Class<? extends PluginBundle>, Class<? extends PluginBundleBase>>();	
	/*
	 * We put the plugin bundle interfaces and their implementation.
	 */
	static {
		// Only these two bundle interfaces have implementations, and getManager handles only them.
		_interface2Impl.put(NavigatorBundle.class, NavigatorBundleImpl.class);
		_interface2Impl.put(FormatterBundle.class, FormatterBundleImpl.class);
	}	
	
	/**
	 * When the factory is created, the path to the user plugin directory
	 * is saved.
	 * @param properties
	 */
	public <T extends PluginBundleBase> PluginManagementFactoryImpl(GraphProperties properties, SolneVia graph) {
		String bootFilePath = properties.getProperty("BootFilePath");
		_managers = new HashMap<String, StoredPluginManager<?>>();
		// PluginsDirectoryPath is used if set, otherwise BootFilePath. "plugins" is appended
		// either way.
		this._pluginDirectory = properties.getProperty(PLUGINS_DIRECTORY_PATH, bootFilePath) + File.separator + "plugins";
		this._graph = graph;
	}
	
	@SuppressWarnings("unchecked")
	public <T extends PluginBundle> PluginManager<T> getManager(Class<T> clazz) {
		// Managers are cached by interface name, so each type is loaded once per factory.
		if (this._managers.containsKey(clazz.getName())) {
			return (PluginManager<T>) this._managers.get(clazz.getName());
		}
		if (!_userLibrariesLoaded) {
			// The flag is set before loading, so libraries are never loaded a second time, even
			// after a failure or clear().
			_userLibrariesLoaded = true;
			loadStoredLibraries(this._pluginDirectory + File.separator + USER_LIBRARY_FOLDER_NAME);
		}
		/*
		 * Creates a manager of the correct type if it had not already been created.
		 */
		StoredPluginManager<?> manager = null;
		if (clazz.equals(NavigatorBundle.class)) {
			manager = new StoredPluginManager<T>(_interface2Impl.get(clazz)); 
			manager.loadStoredPlugins(this._pluginDirectory + File.separator + NAVIGATOR_FOLDER_NAME, this._graph);
			this._managers.put(clazz.getName(), manager);
		} else if (clazz.equals(FormatterBundle.class)) {
			manager = new StoredPluginManager<T>(_interface2Impl.get(clazz)); 
			manager.loadStoredPlugins(this._pluginDirectory + File.separator + FORMATTER_FOLDER_NAME, this._graph);
			this._managers.put(clazz.getName(), manager);
		}
		// Any other class gives null, which is not cached.
		return (PluginManager<T>) manager;
	}	

	/**
	 * Creates the lib directory if it is missing. All jars there share one URLClassLoader whose
	 * parent is the context loader. With no jars, the unchanged context loader is installed.
	 */
	private void loadStoredLibraries(String userLibDirectoryName) {
		logger.debug("Loading stored libraries.");
		/*
		 * This method is called only the first time getManager() is called on this factory.
		 * The classloader associates all the jar files in the lib directory to a single classloader 
		 * that is then set in the connection handled by the graph.
		 */
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		
		/*
		 * Each stored file in the directory that is a jar file is enqueued for loading.
		 */
		File userLibDir = new File(userLibDirectoryName);
		if ((userLibDir.exists() || userLibDir.mkdirs())) {
			String[] storedFileNames = userLibDir.list();
			List<URL> url = new ArrayList<URL>();
			List<String> fileLocs = new ArrayList<String>();
			for (String storedFileName : storedFileNames) {
				File file = new File(userLibDir.getAbsolutePath(), storedFileName);
				if (file.isFile() && PluginFile.getExtension(file.getName()).equals(PluginBundleBase.PLUGIN_EXTENSION)) {
					try {
						fileLocs.add(file.getAbsolutePath());
						// Gives a URL of the form jar:file:/path/x.jar!/, which points at the
						// archive root.
						url.add(new URL("jar", "", "file:" + file.getAbsolutePath()+"!/"));
					} catch (Exception e) {
						logger.error("Malformed URL for file {}", file.getAbsolutePath(), e);
					}
				}
			}
			/*
			 * If we found any approved jar files, we create a classloader to these with the current threads
			 * default class loader as parent.
			 */
			if (url.size() > 0) {
				loader = URLClassLoader.newInstance(url.toArray(new URL[url.size()]), loader);
				/*
				 * Handle each of the jar files separately.
				 */
				List<String> entries;
				for (String fileLoc : fileLocs) {
					try {
						logger.debug("Loading File {}.", fileLoc);
						entries =PluginFile.doUnzip(fileLoc);
						/*
						 * Load each class in the list. 
						 */
						for (String className : entries) {
							// "com/a/B.class" becomes "com.a.B". The cut is at the first dot, so
							// every entry is loaded eagerly.
							loader.loadClass(className.substring(0, className.indexOf(".")).replace("/", "."));
						}
						if (entries != null) { entries.clear(); }
					} catch (Exception e) {
						// A failure stops only this jar's remaining classes; later jars are still
						// loaded.
						logger.error("Unable to parse library file {} due to exception {}.", fileLoc, e.getCause());
					}
				}
			} else {
				logger.debug("Found no jar files in the lib directory.");
			}
		}
		/*
		 * We set the classloader in the connection.
		 */
		_graph.getConnection().setUserClassLoader(loader);
		Thread.currentThread().setContextClassLoader(loader);
	}

	/**
	 * Afterwards getManager builds new managers, but the user libraries are not loaded again.
	 */
	public void clear() {
		if (this._managers != null) {
			for (StoredPluginManager<?> m : this._managers.values()) {
				m.clear();
				m = null;
			}
			this._managers.clear();
		}	
	}

}
