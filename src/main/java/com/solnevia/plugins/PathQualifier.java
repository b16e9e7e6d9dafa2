package com.solnevia.plugins;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Indicates that this class represents a path qualifier installed as plugin.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PathQualifier {
}
