/*
 * Passes each item from the LogListener callback to the com.objy SLF4J logger at debug level:
 * lookup number, message and message id.
 */
package com.solnevia.impl.util;

import com.objy.db.app.LogListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IgLogListener extends LogListener
{
	public static final Logger logger = LoggerFactory.getLogger("com.objy");
	
	protected void onLogItem(long lookupNumber, String message, String messageId)
	{
		logger.debug("{} {} {}", new Object[] { lookupNumber, message, messageId });
	}
}
