/*
 * Creates a pluggable component from a class name known only at run time. The named class is
 * loaded, checked against the requested component type and built with its no-argument constructor,
 * then configured with the connection and graph properties before it is returned. Each reflective
 * failure becomes a ConfigurationException load error that names both the implementation class and
 * the requested type.
 */
package com.solnevia.impl.plugins;

import com.solnevia.ConfigurationException;
import com.solnevia.StorageException;
import com.solnevia.impl.GraphProperties;
import com.objy.db.app.Connection;

public final class ComponentLoader
{
    @SuppressWarnings("unchecked")
    public static <T extends PluggableComponent> T loadComponent( Class<T> componentClass, String implClassName, Connection connection,
            GraphProperties properties ) throws ConfigurationException, StorageException
    {
        PluggableComponent component = null;
        try
        {
            // asSubclass throws ClassCastException when the named class is not a subtype of
            // componentClass, which is why the unchecked cast on return holds.
            component = Class.forName( implClassName ).asSubclass( componentClass ).newInstance();
            // configure runs before the instance is returned, so callers get a configured
            // component; its own ConfigurationException or StorageException propagates unwrapped.
            component.configure( connection, properties );
            return (T) component;
        }
        catch ( ClassCastException e )
        {
            throw ConfigurationException.COMPONENT_LOAD( implClassName, componentClass.getName(),
                    "The implementation class was not of the required type", e );
        }
        catch ( InstantiationException e )
        {
            throw ConfigurationException.COMPONENT_LOAD( implClassName, componentClass.getName(),
                    "The implementation class constructor failed", e );
        }
        catch ( IllegalAccessException e )
        {
            throw ConfigurationException.COMPONENT_LOAD( implClassName, componentClass.getName(),
                    "Permission error - the implementation class could not be loaded", e );
        }
        catch ( ClassNotFoundException e )
        {
            throw ConfigurationException.COMPONENT_LOAD( implClassName, componentClass.getName(), "Class could not be loaded, no such class", e );
        }
    }
}
