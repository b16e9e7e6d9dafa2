package com.solnevia.plugins;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks the element holding the navigator instance used by a plugin.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface NavigatorInstance {
}
