package com.solnevia.plugins;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a parameter value to be used by a plugin.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Parameter {
    /**
     * If true, this property must contain a non-{@code null}
     * value.
     */
    boolean required() default false;
}
