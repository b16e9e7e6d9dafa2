/*
 * Lets a data policy supply an equivalent native navigation policy.
 */
package com.solnevia.navigation.impl;

import com.objy.ra.navigation.policies.NavigationPolicy;

public interface RABasedPolicy {
	NavigationPolicy getRAPolicy();
}
