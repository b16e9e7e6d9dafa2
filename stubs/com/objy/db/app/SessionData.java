// Stand-in for the host object-database API: the base of application data attached to a session by name.
package com.objy.db.app;

public class SessionData
{
}
