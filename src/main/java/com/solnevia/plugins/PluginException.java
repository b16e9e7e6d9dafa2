package com.solnevia.plugins;

/**
 * Encapsulates all kinds of plugin exceptions possible to occur in this package.
 * 
 */
public class PluginException extends Exception {
    
    /**
     * Encapsulates a text message to the message that a no-arg constructor
     * is missing from a particular plugin class.
     * 
     * @param cause The actual exception associated with this error.
     * @return A PluginException instance with message of the no-arg constructor.
     */
    public static PluginException NO_CONSTRUCTOR_EXCEPTION(Throwable cause) {
        // Each factory method returns a new instance, so its stack trace records where the factory
        // was called. The caller must throw the result.
        return new PluginException("Make sure that the constructor takes no arguments and is well-formed.", cause);
    }

    /**
     * Encapsulates a text message to the message that an incorrect
     * extension (extension should be .jar) for a supposed plugin file.
     * 
     * @return A PluginException instance with message of the incorrect extension.
     */
    public static PluginException INCORRECT_FORMAT_EXCEPTION() {
        // Fixed message with no cause, used when a plugin file lacks the jar extension.
        return new PluginException("Plugins must have the correct jar extension.");
    }
    
    /**
     * Encapsulates a text message to the message that a plugin
     * is already loaded.
     * 
     * @return A PluginException instance with message of that the plugin is already loaded.
     */
    public static PluginException ALREADY_LOADED_EXCEPTION() {
        return new PluginException("This plugin is already loaded.");
    }
    
    /**
     * Encapsulates a text message to the message that the sub-string '.isLoaded_' is not allowed
     * in plugin labels.
     * 
     * @return A PluginException instance with message of that the sub-string '.isLoaded_' is not allowed
     * in plugin labels.
     */
    public static PluginException INVALID_LABEL_EXCEPTION() {
        // The message names the forbidden sub-string exactly as the label check must reject it.
        return new PluginException("This plugin cannot have the sub-string .isLoaded_ in its label.");
    }
    
    /**
     * Encapsulates a particular message that a field with the given name is not found.
     * 
     * @param fieldName The name of the field that was not found.
     * @return A PluginException instance with message of that the field with the given
     * name is not found.
     */
    public static PluginException FIELD_NOT_FOUND(String fieldName) {
        // The name is concatenated as given. A null name appears as "null" in the message.
        return new PluginException("Cannot find a field with name " + fieldName);
    }
    
    /**
     * Encapsulates a particular message that a component with the given name is not found.
     * 
     * @param component The name of the component that was not found.
     * @return A PluginException instance with message of that the component with the given
     * name is not found.
     */
    public static PluginException COMPONENT_CLASS_NOT_FOUND(String component) {
        // Same rule as FIELD_NOT_FOUND. The component name is followed by a period.
        return new PluginException("This plugin does not contain the component " + component + ".");
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public PluginException(String message) {
        super(message);
    }
    
    /**
     * Without an explicit message, Throwable takes cause.toString(), or null when the cause is
     * null.
     */
    public PluginException(Throwable cause) {
        super(cause);
    }
}
