// Stand-in for the host object-database API: thrown when tool parameters are invalid, with one error per parameter.
package com.objy.db.internal.configuration;

public class ConfigurationParameterException extends RuntimeException
{
    private final String[] errors;

    public ConfigurationParameterException(String message, String... errors)
    {
        super(message);
        this.errors = errors.clone();
    }

    public int getNumberOfErrors()
    {
        return errors.length;
    }

    public String getError(int index)
    {
        return errors[index];
    }
}
