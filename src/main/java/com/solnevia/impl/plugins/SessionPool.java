/*
 * Pluggable component that hands out sessions and takes them back.
 */
package com.solnevia.impl.plugins;

import com.objy.db.app.Session;

public interface SessionPool extends PluggableComponent {
	
	public Session getSession();
	
	public void returnSession(Session session);

}
