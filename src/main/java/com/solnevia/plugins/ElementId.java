package com.solnevia.plugins;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Indicates if the variable requires a string representation as the
 * element id.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ElementId {

    /**
     * Specifies the name of the element type.
     * 
     */
    String type() default "";
    
    /**
     * Specifies whether the element id value is required.
     */
    boolean required() default false;
}
