/*
 * Binds a generic container proxy to one named storage group. The initial container, and the
 * replacements for full or locked ones, are fetched from the TaskExecutor using the stored
 * Session. Each returned handle's page limit goes to setContainerPageLimit before the handle is
 * returned. New objects are clustered into the StorageContainer with this proxy as the second
 * argument, and placement failures are logged and rethrown as a PlacementException.
 */
package com.solnevia.impl.plugins.adp;

import com.solnevia.impl.plugins.adp.tasking.TaskExecutor;
import com.objy.db.app.Session;
import com.objy.db.app.ooObj;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ADPContainer extends ContainerProxy<StorageContainerHandle, StorageContainer> {
	private static final Logger logger = LoggerFactory.getLogger(ADPContainer.class);

	private String _groupName = null;
	private Session _session = null;
	private TaskExecutor _executor = null;
	
	public ADPContainer(String groupName, Session session, TaskExecutor executor) {
		super(session);
		_groupName = groupName;
		_session = session;
		_executor = executor;
	}

	@Override
	protected StorageContainerHandle replaceFullContainer(StorageContainerHandle activeHandle) throws PlacementException {
		logger.debug("Replacing full container for storage group {}", _groupName);

		StorageContainerHandle newHandle = _executor.replaceFullContainer(_session, activeHandle);
		// Taking the limit from the new handle keeps the stored page limit matched to the
		// container now in use rather than to activeHandle.
		setContainerPageLimit(newHandle.getPageLimit());
		return newHandle;
	}

	@Override
	protected StorageContainerHandle replaceLockedContainer(StorageContainerHandle activeHandle) throws PlacementException {
		logger.debug("Replacing locked container for {} group", _groupName);

		StorageContainerHandle newHandle = _executor.replaceLockedContainer(_session, activeHandle);
		setContainerPageLimit(newHandle.getPageLimit());
		return newHandle;
	}

	@Override
	protected StorageContainerHandle getInitialHandle() throws PlacementException {
		StorageContainerHandle initialHandle = _executor.getGroupContainer(_session, _groupName);
		setContainerPageLimit(initialHandle.getPageLimit());
		
		return initialHandle;
	}

	@Override
	protected void placementFailed(String msg, Throwable cause) throws PlacementException {
		// This method always throws, so it never returns normally. The null check stops the log
		// call from failing when no cause is given.
		logger.error("Exception in task getting container for {} group : {}", _groupName, cause != null ? cause.getMessage() : "null");
		throw PlacementException.FAILED_CONTAINER_ALLOCATION(cause);
	}

	@Override
	protected void placeObject(StorageContainer objectHandle, ooObj newObject) {
		objectHandle.cluster(newObject, this);
	}

	@Override
	protected String getGroupName() {
		// Unlike the bare name in the log messages, this adds a prefix: group "orders" yields
		// "Storage:orders".
		return "Storage:" + _groupName;
	}

}
