package com.solnevia.impl.plugins.adp.pipelining;

import com.solnevia.impl.ObjectivityConnector;
import com.solnevia.impl.ObjectivityEdge;
import com.solnevia.impl.ObjectivityUtilities;
import com.objy.db.ObjectNotFoundException;
import com.objy.db.app.Session;
import com.objy.db.app.ooId;
import com.objy.db.app.ooObj;

/**
 * A persistent task stored in a pipeline container. Its target is held as a long oid, and that oid
 * also gives the container used to group and lock tasks.
 */
public abstract class PipelineTask extends ooObj {

	private long _targetId;

	protected PipelineTask(final long targetId) {
		_targetId = targetId;
	}

	public long getTargetId() {
		// fetch() loads the persistent state before the field is read.
		fetch();
        return _targetId;
    }

    public ooId getTargetOid() {
        fetch();
        return ObjectivityUtilities.getOidFromLong(_targetId);
    }

	public ooId getTargetContainerOid() {
		fetch();
		return ObjectivityUtilities.getContainerOidFromLong(_targetId);
	}

	/**
	 * A missing object or a wrong type becomes InvalidPipelineTaskException, which the processor
	 * audits and then deletes.
	 */
	protected ooObj getTargetReference(Session session) {
		ooObj target = null;
		try {
			target = (ooObj)ObjectivityUtilities.getObjectFromLong(session, getTargetId());
		} catch(ObjectNotFoundException onfe) {
			reportInvalidTask(onfe);
		} catch(ClassCastException cce) {
			reportInvalidTask(cce);
		}
		return target;
	}

	protected void reportInvalidTask(Throwable cause) {
		throw new InvalidPipelineTaskException(cause);
	}

	protected ObjectivityEdge getEdgeFromId(Session session, long edgeId) {
		ooObj edge = null;
		ObjectivityEdge retVal = null;
		try {
			edge = (ooObj)ObjectivityUtilities.getObjectFromLong(session, edgeId);
			retVal = (ObjectivityEdge)edge;
		} catch(ClassCastException cce) {
			// edge is set only after the ooObj cast succeeds. A non-null edge therefore means the
			// ObjectivityEdge cast failed, while a null edge means the object was not an ooObj.
			if(edge != null && edge instanceof ooObj) {
				// We have a valid Objectivity object but it's not of type ObjectivityEdge
				// Need to refresh schema
				throw new SchemaRefreshRequiredException();
			} else {
				// The target object was not loaded as an Objectivity object
				throw cce;
			}
		}
		return retVal;
	}

	/**
	 * No exceptions are converted here, so a wrong type surfaces as ClassCastException rather than
	 * as an invalid task.
	 */
	protected ObjectivityConnector getConnectorFromId(Session session, long srcId) {
		return (ObjectivityConnector)ObjectivityUtilities.getObjectFromLong(session, srcId);
	}

	// These must be implemented in the different task subtypes
	// to provide a logging entry as well as processing functionality
	public abstract void process(Session session);
	public abstract String getAuditLogEntry();
}
