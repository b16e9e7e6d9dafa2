// Stand-in for the host object-database API: receives the host's log items.
package com.objy.db.app;

public abstract class LogListener
{
    protected abstract void onLogItem(long lookupNumber, String message, String messageId);
}
