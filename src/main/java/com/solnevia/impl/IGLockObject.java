/*
 * Declares a persistent type with no state or behaviour beyond what ooObj provides.
 */
package com.solnevia.impl;

import com.objy.db.app.ooObj;

public class IGLockObject extends ooObj {
}
