package com.solnevia.impl.plugins.pbp.config;

/**
 * Storage Preference for pipeline databases:<br>
 * <ul><li>ANY means any database may be used in allocating pipeline databases.</li>
 * <li>HOST means pipeline databases are placed on the same storage location (if possible) as the target container.</li></ul>
 */
public enum StoragePreference {
	/**
	 * Declaration order fixes the ordinals: HOST is 0 and ANY is 1.
	 */
	HOST,
	ANY
}
