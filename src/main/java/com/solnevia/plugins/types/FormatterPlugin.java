package com.solnevia.plugins.types;

import com.solnevia.transformation.FormatResultHandler;

/**
 * Defines all plugins for formatter objects.
 */
public interface FormatterPlugin extends Plugin
{
    /** Specifies a system default of the JSON formatter. */
    public static final String DEFAULT_JSON = "JSONFormatter";
    
    /** Specifies a system default of the GraphML formatter. */
    public static final String DEFAULT_GRAPHML = "GraphMLFormatter";

    /**
     * Defines how path results should be formatted.
     * 
     * @return The formatter to use.
     */
    public FormatResultHandler getFormatHandler();
}
