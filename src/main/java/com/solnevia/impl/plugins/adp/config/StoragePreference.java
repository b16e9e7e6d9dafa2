/*
 * Placement preferences that ADPConfig matches with exact, case-sensitive valueOf.
 */
package com.solnevia.impl.plugins.adp.config;

public enum StoragePreference
{
    STORAGE,
    HOST,
    ZONE,
    ANY
}
