package com.solnevia.policies;

/**
 * Annotation that defines a specific policy value.
 */
public @interface PolicyValue
{

}
