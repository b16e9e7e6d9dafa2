/*
 * A persistent graph edge that refers to its origin and target connectors by database reference.
 * Vertex handles for the two ends are built from the references' object ids on first request and
 * cached in transient fields, so they are rebuilt after the edge is loaded again. Deletion runs in
 * two forms: prepareDelete detaches the edge from both ends, while propogateDelete, used while one
 * connector is being removed, detaches it from the other end. setWeight writes the new weight into
 * the edge slots held by both end vertices.
 */
package com.solnevia.impl;

import com.solnevia.Edge;
import com.solnevia.VertexHandle;
import com.objy.db.ObjectIsDeadException;
import com.objy.db.app.ooId;
import com.objy.db.internal.Ref;

public class ObjectivityEdge extends ObjectivityElement implements Edge {

	// Persistent State

	private Ref<ObjectivityConnector> origin;
	private Ref<ObjectivityConnector> target;

	// Run-time State

	private transient VertexHandle originHandle = null;
	private transient VertexHandle targetHandle = null;

	public ObjectivityEdge() {
	}

	@Override
	public String getLabel() {
		// The label is the element's string form, for example "{ id=42 , type=… }".
		fetch();
		return this.toString();
	}

	@Override
	public VertexHandle getOrigin() {
		if (originHandle == null) {
			originHandle = new VertexHandleImpl(getOriginRef().getOid());
		}
		return originHandle;
	}

	@Override
	public VertexHandle getTarget() {
		if (targetHandle == null) {
			targetHandle = new VertexHandleImpl(getTargetRef().getOid());
		}
		return targetHandle;
	}

	public void initialize(ObjectivityConnector origin,
			ObjectivityConnector target) {
		// The object is marked modified before its references are replaced so that the new origin
		// and target are persisted.
		markModified();
		// The name passed to Ref must match the field it is bound to.
		this.origin = new Ref<ObjectivityConnector>(this, "origin");
		this.origin.setObject(origin);
		this.target = new Ref<ObjectivityConnector>(this, "target");
		this.target.setObject(target);
	}

	public void initialize(long originId, long targetId) {
		markModified();
		this.origin = new Ref<ObjectivityConnector>(this, "origin");
		// Only object ids are stored, so neither connector has to be loaded.
		this.origin.setOid(ObjectivityUtilities.getPMOidFromLong(originId));
		this.target = new Ref<ObjectivityConnector>(this, "target");
		this.target.setOid(ObjectivityUtilities.getPMOidFromLong(targetId));
	}

	public void prepareDelete() {
		((ObjectivityConnector) getOriginRef().getObject()).disconnect(this);
		((ObjectivityConnector) getTargetRef().getObject()).disconnect(this);
	}

	public void propogateDelete(ObjectivityConnector connector) {
		// The connector's id is turned into an ooId so it can be compared with the oids held in
		// the two references.
		ooId connectorOid = ObjectivityUtilities.getOidFromLong(ObjectivityUtilities.getIdForObject(connector));
		try {
			fetch();
			// Whichever end matches the dying connector, the edge is detached from the other end;
			// if neither end matches, nothing is changed.
			if (getOriginRef().getOid().equals(connectorOid)) {
				((ObjectivityConnector) getTargetRef().getObject()).disconnect(this);
			}
			else if (getTargetRef().getOid().equals(connectorOid)) {
				((ObjectivityConnector) getOriginRef().getObject()).disconnect(this);
			}
		}
		catch(ObjectIsDeadException ex) {
			// Only a self-loop on the deleted connector may already be dead
			if (!getOriginRef().getOid().equals(connectorOid) || !getTargetRef().getOid().equals(connectorOid)) {
				// On a self-loop both ends equal connectorOid, so the edge is detached from the
				// connector that is already dead. That case is swallowed; any other dead reference
				// is rethrown.
				throw ex;
			}
		}
	}

	@Override
	public void setWeight(short weight) {
		fetch();
		long id = getId();
		// Each end vertex keeps its own slot for this edge, found by the edge's id, and both slots
		// must get the same weight.
		EdgeHandleImpl originHandle = (EdgeHandleImpl)((VertexHandleImpl)getOrigin()).findEdgeHandle(id);
		EdgeHandleImpl targetHandle = (EdgeHandleImpl)((VertexHandleImpl)getTarget()).findEdgeHandle(id);

		targetHandle.setLocalHandleWeight(weight);
		originHandle.setLocalHandleWeight(weight);
	}

	// Private

	private Ref<ObjectivityConnector> getOriginRef() {
		// The reference is bound to the "origin" field when it is still null, so callers never get
		// null.
		if (origin == null) {
			origin = new Ref<ObjectivityConnector>(this, "origin");
		}
		return origin;
	}

	private Ref<ObjectivityConnector> getTargetRef() {
		if (target == null) {
			target = new Ref<ObjectivityConnector>(this, "target");
		}
		return target;
	}
}
