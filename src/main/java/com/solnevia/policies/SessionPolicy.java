package com.solnevia.policies;

import com.objy.db.app.Session;

/**
 * Delineates all policies that are used to affect the {@link Session}.
 */
public abstract class SessionPolicy extends DataPolicy
{
    /**
     * Called during {@link Session} setup.
     * 
     * @param session The {@link Session} instance.
     */
	public abstract void setupSession(Session session);

	/**
	 * Called during {@link Session} teardown.
	 * 
	 * @param session The {@link Session} instance.
	 */
	public abstract void teardownSession(Session session);

}
