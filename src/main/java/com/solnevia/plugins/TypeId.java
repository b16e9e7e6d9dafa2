package com.solnevia.plugins;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Indicates if the variable is a String representation of a type id.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface TypeId {
    /**
     * Specifies whether the element type value is required.
     */
    boolean required() default false;
}
