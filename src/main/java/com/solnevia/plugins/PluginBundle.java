package com.solnevia.plugins;

import java.util.Set;

/**
 * A Bundle is a container for the components of a plugin.
 * 
 */
public interface PluginBundle
{
    /**
     * Obtains validity of the components of this bundle.
     * 
     * @return {@code true} means validity, and {@code false} otherwise.
     */
    boolean isValid();
    
    /**
     * Retrieves a set of field names within a particular component class.
     * 
     * @param componentClass The given component class to find field values.
     * @return {@link Set} of field names.
     */
    Set<String> getFieldNames(Class<?> componentClass);

    /**
     * Sets a particular field value within the given component class.
     * 
     * @param componentClass The component class to set this field value.
     * @param fieldName The name of the field to set.
     * @param value The new value to be set.
     * @throws PluginException For any errors that occur during the setting.
     */
    void setFieldValue(Class<?> componentClass, String fieldName, Object value) throws PluginException;
    
    /**
     * Gets a particular field value within the given component class.
     * 
     * @param componentClass The component class to get this field value from.
     * @param fieldName The name of the field to get.
     * @return Object associated with this field value.
     * @throws PluginException If any error occurred during the retrieval.
     */
    Object getFieldValue(Class<?> componentClass, String fieldName) throws PluginException;
    
    /**
     * Resets this bundle back to its original construction state.
     * 
     * @throws PluginException If any error occurred with the resetting.
     */
    void reset() throws PluginException;
}
