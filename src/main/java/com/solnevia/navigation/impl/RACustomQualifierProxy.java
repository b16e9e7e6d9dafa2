/*
 * Adapts a Qualifier to the custom qualifier callback: each candidate Path is wrapped as an
 * RABasedPath starting with a hop for the origin vertex, and the qualifier's answer is returned.
 */
package com.solnevia.navigation.impl;

import com.solnevia.impl.ObjectivityVertex;
import com.solnevia.navigation.Qualifier;
import com.objy.ra.Path;
import com.objy.ra.navigation.CustomQualifier;

/**
 * A Proxy for Custom Qualifier to allow responses
 *
 */
public class RACustomQualifierProxy extends CustomQualifier {

	private Qualifier _igQualifier = null;
	private ObjectivityVertex _origin = null;


	public RACustomQualifierProxy(Qualifier qualifier, ObjectivityVertex _origin) {
		this._origin = _origin;
		this._igQualifier = qualifier;
	}

	@Override
	public boolean qualify(Path path) {
		return this._igQualifier.qualify( new RABasedPath(path, _origin) );
	}

}
