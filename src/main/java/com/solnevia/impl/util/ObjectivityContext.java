package com.solnevia.impl.util;

import com.objy.db.app.Session;
import com.objy.pm.IGBinding;

/**
 * Pairs a session with its IGBinding. Both getters return null when built with a null session.
 */
public class ObjectivityContext
{
    Session _session = null;
    IGBinding _binding = null;

    public ObjectivityContext(Session session)
    {
        _session = session;
        if (_session != null)
            _binding = new IGBinding(_session);
    }

    /** Returns the session of this context. */
    public Session getSession()
    {
        return _session;
    }

    /** Returns the IGBinding of this context, or null if there is no session. */
    public IGBinding getNativeBinding()
    {
        return _binding;
    }
}
