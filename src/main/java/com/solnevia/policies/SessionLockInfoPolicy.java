/*
 * Session policy that turns lock-conflict information on in setupSession and off again in
 * teardownSession; it carries no data, so restoring it from storage just builds a new instance.
 */
package com.solnevia.policies;

import com.solnevia.policies.impl.PersistablePolicy;
import com.objy.db.app.Session;

public class SessionLockInfoPolicy extends SessionPolicy
{
	@Override
	public void setupSession(Session session)
	{
		session.setLockConflictInfo(true);
	}

	@Override
	public void teardownSession(Session session)
	{
		session.setLockConflictInfo(false);
	}

	@Override
	protected String getKey()
	{
		return "SessionLockInfo";
	}
	
	@Override
	protected PersistablePolicy fromData(String data)
	{
    	return new SessionLockInfoPolicy();
	}

	@Override
	protected String getData()
	{
		return null;
	}

}
