/*
 * Class loader over jar URLs whose close method reaches by reflection into the private loader
 * state of URLClassLoader and closes each underlying JarFile it finds.
 */
package com.solnevia.impl.util;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.jar.JarFile;

public class CloseableJarClassLoader extends URLClassLoader 
{
    public CloseableJarClassLoader(URL[] urls, ClassLoader parent) 
    {
        super(urls, parent);
    }

    @SuppressWarnings("unchecked")
    public void close() 
    {
        try 
        {
            // Reads the private ucp field; on a runtime without it, the outer catch swallows the
            // failure and close returns having done nothing.
            Field ucpField = URLClassLoader.class.getDeclaredField("ucp");
            ucpField.setAccessible(true);
            Object ucp = ucpField.get(this);
            
            Field loadersField = ucp.getClass().getDeclaredField("loaders");
            loadersField.setAccessible(true);
            Collection<Object> loaders = (Collection<Object>)loadersField.get(ucp);
            
            // Iterates over an array copy of the loaders; a loader without a jar field, or any
            // failure closing it, is skipped so the remaining jars still get closed.
            for (Object loader : loaders.toArray())
            {
                try 
                {
                    Field loaderJarField = loader.getClass().getDeclaredField("jar");
                    loaderJarField.setAccessible(true);
                    JarFile loadedJar = (JarFile)loaderJarField.get(loader);
                    loadedJar.close();
                } catch (Throwable th) {
                    // if we got this far, this is probably not a JAR loader so
                    // skip it
                }
            }
        }
        catch (Throwable th) 
        {
            // probably not a SUN VM
        }
    }

}
