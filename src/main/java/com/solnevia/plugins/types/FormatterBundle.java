/*
 * Combines the plugin bundle and formatter plugin contracts into one interface type.
 */
package com.solnevia.plugins.types;

import com.solnevia.plugins.PluginBundle;

public interface FormatterBundle extends PluginBundle, FormatterPlugin
{
}
