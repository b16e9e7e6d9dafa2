package com.solnevia.impl.plugins.pbp.pipelining;

import com.solnevia.impl.plugins.PluginFile;
import com.solnevia.impl.util.CloseableJarClassLoader;
import com.solnevia.impl.util.DirectoryMonitor;
import com.objy.db.app.Connection;
import com.objy.db.app.ooObj;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitor the loading of jar files dropped in the user pipelines directory and register any pipeline classes
 * they contain with the Objectivity database.
 */
public class UserTaskClassLoader extends DirectoryMonitor
{
    private static final Logger logger = LoggerFactory.getLogger(UserTaskClassLoader.class);
    /**
     * Passed to the directory monitor as the extension filter for the watched directory.
     */
    private static final String ALLOWED_JAR_EXTENSIONS = ".jar";

    private Connection _objyConnection = null;

    public UserTaskClassLoader(String pluginsPath, Connection objyConnection) throws IOException
    {
        super(pluginsPath, ALLOWED_JAR_EXTENSIONS);
        _objyConnection = objyConnection;

        // objyConnection must not be null; this line dereferences it.
        logger.debug("UserTaskClassLoader initialized for objy connection {}", _objyConnection.getBootFilePath());
    }

    @Override
    public void changeDetected(File file, DirectoryMonitor.FileEvent event)
    {
        // Only added or modified files are handled. Other events leave the current class loader in
        // place.
        if ((event == DirectoryMonitor.FileEvent.ADDED)
            || (event == DirectoryMonitor.FileEvent.MODIFIED))
        {
            CloseableJarClassLoader classLoader = null;
            try
            {
                String absolutePath = file.getAbsolutePath();
                logger.info("Attempting to load classes from jar file {}", absolutePath);

                // List the class entries contained in the jar.
                List<String> classNames = PluginFile.doUnzip(absolutePath);

                // Copy all of the current jars, add the new one, and try to load the classes.
                ClassLoader currentLoader = Thread.currentThread().getContextClassLoader();
                URL newJarUrl = file.toURI().toURL();
                if (currentLoader instanceof CloseableJarClassLoader)
                {
                    URL[] previousUrls = ((CloseableJarClassLoader)currentLoader).getURLs();
                    // A jar counts as already loaded when its file URL equals one of the current
                    // loader's URLs. Dropping the same path again takes the rebuild branch.
                    boolean bAlreadyIn = false;
                    for (int i = 0; i < previousUrls.length; ++i)
                    {
                        if (newJarUrl.equals(previousUrls[i]))
                        {
                            bAlreadyIn = true;
                            break;
                        }
                    }

                    // If it's already in the set of jars, rebuild the class loader with the same jars so that
                    // the old classes can be unloaded
                    if (bAlreadyIn)
                    {
                        // The rebuilt loader gets the previous loader's parent, not the previous
                        // loader. The chain stays one level deep, and classes from the old loader
                        // are not reached through the new one.
                        classLoader = new CloseableJarClassLoader(previousUrls, currentLoader.getParent());
                        System.gc();
                    }
                    else
                    {  // add the new jar to the end of the class loader list
                        // The order is kept and the new jar goes last. For example, [a.jar, b.jar]
                        // plus c.jar gives [a.jar, b.jar, c.jar].
                        URL[] newUrls = new URL[previousUrls.length + 1];
                        for (int i = 0; i < newUrls.length; ++i)
                        {
                            if (i < (newUrls.length-1))
                            {
                                newUrls[i] = previousUrls[i];
                            }
                            else
                            {
                                newUrls[i] = newJarUrl;
                            }
                        }
                        classLoader = new CloseableJarClassLoader(newUrls, currentLoader.getParent());
                    }

                }
                else
                {  // There is no existing jar, just load this one
                    // For the first jar, the current loader becomes the parent. Later rebuilds
                    // keep that parent through getParent().
                    classLoader = new CloseableJarClassLoader(new URL[]{newJarUrl}, currentLoader);
                }

                // Set the new classLoader on the connection and current thread.
                _objyConnection.setUserClassLoader(classLoader);
                Thread.currentThread().setContextClassLoader(classLoader);

                // now register every persistent class in the jar
                for (String className : classNames)
                {
                    // For example, "pkg/sub/MyTask.class" becomes "pkg.sub.MyTask". The cut is at
                    // the first dot, so entry names must have no dot before the extension.
                    className = className.substring(0,className.indexOf(".")).replace("/", ".");
                    logger.info("Processing jar class {} as possible user task type", className);
                    // A class that fails to load ends processing of the rest of this jar through
                    // the outer catch. A failed registration only logs and moves on.
                    Class<?> clazz = classLoader.loadClass(className);
                    if (ooObj.class.isAssignableFrom(clazz))
                    {
                        logger.info("Found a user pipeline class {}, registering with Objy", className);
                        try
                        {
                            _objyConnection.registerClass(className);
                        }
                        catch (Exception e)
                        {
                            logger.warn("Found a user pipeline class " + className + ", but failed to register it", e);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Failures are logged and not rethrown, so one bad jar does not stop the monitor.
                logger.warn("Failed to load user task jar " + file.getAbsolutePath(), e);
            }
            finally
            {
                if (classLoader != null && Thread.currentThread().getContextClassLoader() != classLoader) classLoader.close();
            }
        }
    }
}
