// Stand-in for the host object-database API: thrown when a tool is given an invalid configuration.
package com.objy.db.internal.configuration;

public class ConfigurationException extends RuntimeException
{
    public ConfigurationException(String message)
    {
        super(message);
    }
}
