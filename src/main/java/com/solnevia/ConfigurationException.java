package com.solnevia;

/**
 * ConfigurationException is thrown when an error occurs regarding configuration
 * of a graph database in SolneVia. 
 */
public class ConfigurationException extends GraphException
{
    /**
     * @param name of property
     * @return the exception for reporting a missing property.
     */
    public static ConfigurationException MISSING_PROPERTY(String name)
    {
        // The name is concatenated as given, so a null name appears in the message as the text
        // "null".
        return new ConfigurationException("Missing required property : " + name);
    }
    
    /**
     * @param str details
     * @return the exception for reporting a property conflict in  the configuration
     */
    public static ConfigurationException PROPERTY_CONFLICT(String str)
    {
        // The literal already ends with a space, so callers pass only the detail text.
        return new ConfigurationException("The configuration contains conflicting properties. " + str);
    }
    
    /**
     * @param name of property
     * @param t cause
     * @return the exception for reporting a property value with bad format
     */
    public static ConfigurationException BAD_FORMAT_VALUE(String name, Throwable t)
    {
        // The parse failure is kept as the chained cause and stays reachable through getCause().
        return new ConfigurationException("Property '" + name + "' has a bad format ", t);
    }
    
    /**
     * @param name of property
     * @param value of property
     * @return the exception for reporting a property with a bad value
     */
    public static ConfigurationException BAD_PROPERTY_VALUE(String name, String value)
    {
        return new ConfigurationException("Property '" + name + "' has a bad value - " + value);
    }
    
    /**
     * @param name of property
     * @param value the wrong value of that property
     * @return the exception for reporting a property value out of range
     */
    public static ConfigurationException OUTOFRANGE_CONFIGURATION_VALUE(String name, String value)
    {
        return new ConfigurationException("Property '" + name + "' has an out of range value - " + value);
    }

    /**
     * @param name of component
     * @param type of component
     * @param t cause
     * @return the exception for reporting an failure to
     * load a component
     */
    public static ConfigurationException COMPONENT_LOAD(String name, String type,
                                                        Throwable t)
    {
        // This form has no reason text. The four-argument overload below adds one on its own line.
        return new ConfigurationException("Failed to load component - name : " + name +
                                          " type : " + type, t);
    }
    
    /**
     * @param name of component
     * @param type of component
     * @param reason of the failure
     * @param t cause
     * @return the exception for reporting an failure to
     * load a component
     */
    public static ConfigurationException COMPONENT_LOAD(String name, String type,
                                                        String reason, Throwable t)
    {
        return new ConfigurationException("Failed to load component - name : " + name +
                                          " - type : " + type + "\nreason : " + reason, t);
    }
    
    /**
     * @param name of graph
     * @param t cause
     * @return the exception for reporting a graph that could not be opened
     */
    public static ConfigurationException GRAPH_NOT_FOUND(String name, Throwable t)
    {
        // The text points at the boot file settings. GraphFactory builds the boot file path from
        // BootFilePath and DatabaseName before connecting.
        return new ConfigurationException("The '" + name + "' graph database instance could not be found. " +
                                          "Check boot file details in configuration", t);
    }
    
    /**
     * @param t cause
     * @return the exception for reporting a runtime configuration conflict
     */
    public static ConfigurationException RUNTIME_CONFLICT(Throwable t)
    {
        return new ConfigurationException("A runtime conflict has occurred while updating configuration", t);
    }
    
    /**
     * @param property name of property
     * @return the exception for reporting that an attribute named <code>property</code> could not be
     * found in the configuration report. 
     */
    public static ConfigurationException ATTRIBUTE_MISSING(String property)
    {
        return new ConfigurationException("Expected to find the non-existent attribute " + property + ".");
    }
    
    /**
     * @param cls name of class
     * @param t cause
     * @return the exception for reporting that a component with class name <code>cls</code>
     * was not found or could not be loaded.
     */
    public static ConfigurationException UNKNOWN_CLASS(String cls, Exception t)
    {
        return new ConfigurationException("Unable to find the class " + cls + " in classpath.", t);
    }

    /**
     * @param t cause of initial error
     * @param t2 auto-delete error
     * @return the exception for reporting that an exception occurred while
     * deleting partial remains of a database instance that could not be fully
     * created.
     */
    public static ConfigurationException ERROR_ON_DELETE(Throwable t, Exception t2)
    {
        // Both arguments must be non-null, since each one's message is read. The original
        // failure's message comes first and the cleanup failure's follows in brackets. Only t is
        // chained as the cause, so t2 survives only as text. GraphFactory.autoDeleteGraph uses
        // this when deleting a partly created graph also fails.
        return new ConfigurationException(t.getMessage() +
            ". An exception was also thrown while cleaning up the database [" + t2.getMessage() + "].", t);
    }
    
    /**
     * @see Exception#Exception()
     */
    public ConfigurationException()
    {
    }
    
    /**
     * @see Exception#Exception(String, Throwable)
     */
    public ConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * @see Exception#Exception(String)
     */
    public ConfigurationException(String message)
    {
        super(message);
    }

    /**
     * @see Exception#Exception(Throwable)
     */
    public ConfigurationException(Throwable cause)
    {
        super(cause);
    }
}
