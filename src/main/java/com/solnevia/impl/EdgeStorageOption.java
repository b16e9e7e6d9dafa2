/*
 * Four edge layouts: multi or embedded, each as varray or fixed.
 */
package com.solnevia.impl;

public enum EdgeStorageOption
{
    MULTI_VARRAY,
    MULTI_FIXED,
    EMBEDDED_VARRAY,
    EMBEDDED_FIXED;
}
