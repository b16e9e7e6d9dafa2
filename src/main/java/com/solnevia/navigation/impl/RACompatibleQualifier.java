/*
 * Lets a qualifier supply an equivalent native path qualifier directly.
 */
package com.solnevia.navigation.impl;

import com.objy.ra.PathQualifier;

public abstract class RACompatibleQualifier {
	protected abstract PathQualifier getRAQualifier();
}
