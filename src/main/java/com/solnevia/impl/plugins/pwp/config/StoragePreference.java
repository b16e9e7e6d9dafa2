package com.solnevia.impl.plugins.pwp.config;

/**
* <tt>StoragePreference</tt> - enumerates the types of locations to prefer for storage
*/
public enum StoragePreference
{
	/**
	 * Declaration order sets each ordinal(), so keep the existing order.
	 */
	HOST,
	ANY
}
