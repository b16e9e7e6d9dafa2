/*
 * Holds a profiling level, LOW by default, parsed from a string, and answers two checks: only HIGH
 * counts as high frequency, while MEDIUM or HIGH count as high granularity.
 */
package com.solnevia.impl.plugins.pbp.pipelining;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineProfileConfiguration
{
    enum Level
    {
        LOW, MEDIUM, HIGH;
    }

    private Level DEFAULT = Level.LOW;
    private Level _level = DEFAULT;
    private Logger _logger = LoggerFactory.getLogger(PipelineProfileConfiguration.class);
    
    public boolean isHighFrequency()
    {
        return _level.equals(Level.HIGH);
    }
    
    public boolean isHighGranularity()
    {
        return _level.equals(Level.MEDIUM) || _level.equals(Level.HIGH);
    }

    public void setLevel(String levelProposal)
    {
        try
        {
            // Null or blank input keeps the current level; otherwise parsing trims and
            // upper-cases, so " medium " gives MEDIUM, and an unknown value such as "max" resets
            // to LOW.
            if ((levelProposal != null) && (!levelProposal.trim().isEmpty()))
            {
                _level = Level.valueOf(levelProposal.trim().toUpperCase());
            }
        }
        catch (IllegalArgumentException ex)
        {
            _logger.warn("Unrecognized profiling granularity level [{}].  Acceptable values include 'LOW', 'MEDIUM', and 'HIGH'. Resetting level to '{}'.", levelProposal.trim().toUpperCase(), DEFAULT.toString());
            _level = DEFAULT;
        }
    }
}
