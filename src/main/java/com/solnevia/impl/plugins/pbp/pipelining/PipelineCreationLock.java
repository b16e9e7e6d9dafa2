package com.solnevia.impl.plugins.pbp.pipelining;

import com.objy.db.app.ooObj;

/**
 * Special data object maintained by the pipelining system to coordinate the creation of pipeline storage locations.
 */
public class PipelineCreationLock extends ooObj {

	/**
	 * Has no fields: only the persistent object itself matters to the code that uses it.
	 */
	public PipelineCreationLock() {
		//Marker object for the lock
	}
}
