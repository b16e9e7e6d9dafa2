package com.solnevia.plugins.types;

/**
 * Root class for all plugin types.
 */
public interface Plugin
{
}
