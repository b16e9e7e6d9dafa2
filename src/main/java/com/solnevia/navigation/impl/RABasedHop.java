/*
 * Represents one step of a path as a vertex with an optional edge, held either as loaded objects
 * or as object ids that are resolved lazily through the federation object on first access. Once
 * resolved, the vertex or edge is cached in a field and returned on later calls, and handles are
 * derived from the loaded vertex.
 */
package com.solnevia.navigation.impl;

import com.solnevia.Edge;
import com.solnevia.EdgeHandle;
import com.solnevia.StorageException;
import com.solnevia.Vertex;
import com.solnevia.VertexHandle;
import com.solnevia.impl.ObjectivityEdge;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.ObjectivityVertex;
import com.solnevia.impl.VertexHandleImpl;
import com.solnevia.navigation.Hop;
import com.objy.db.FetchCompletedWithErrors;
import com.objy.db.LockNotGrantedException;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.ooFDObj;
import com.objy.pm.ooId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for a Path Step
 *
 */
public class RABasedHop implements Hop {
	
	private static final Logger logger = LoggerFactory.getLogger(RABasedHop.class);

	/**
	 * The ids are set by the id constructors, and the object fields stay null until resolution
	 * succeeds.
	 */
	private ooId _vertexOid = null;
	private ooId _edgeOid = null;

	private ObjectivityVertex _vertex = null;
	private ObjectivityEdge _edge = null;

	private ooFDObj _fd = null;

	public RABasedHop(ooFDObj fd, ObjectivityVertex vertex) {
		_fd = fd;
		_vertex = vertex;
	}

	public RABasedHop(ooFDObj fd, ooId vertex) {
		_fd = fd;
		_vertexOid = vertex;
	}

	public RABasedHop(ooFDObj fd, ooId vertex, ooId edge) {
		_fd = fd;
		_vertexOid = vertex;
		_edgeOid = edge;
	}

	@Override
	public Edge getEdge() {
		if( _edge == null && _edgeOid != null ) {
			try {
				// Lock failures and fetches completed with errors are rethrown as storage
				// exceptions; any other runtime error is only logged, so null is returned and the
				// lookup is tried again on the next call.
				_edge = (ObjectivityEdge) _fd.objectFrom(_edgeOid);
            } catch( LockNotGrantedException lockEx ){
                logger.trace(ObjectivityUtilities.formatObjyRuntimeException(lockEx),lockEx);
                throw StorageException.TRANSACTION_LOCK_NOT_GRANTED( lockEx );
            } catch( FetchCompletedWithErrors fetchEx) {
                logger.debug("getEdge(oid:{}) threw FetchCompletedWithErrors",_edgeOid.getString());
                logger.trace(ObjectivityUtilities.formatObjyRuntimeException(fetchEx),fetchEx);
                throw StorageException.TRANSACTION_LOCK_NOT_GRANTED( fetchEx );
            } catch (ObjyRuntimeException e) {
                logger.debug("getEdge(oid:{}) threw an ObjyRuntimeException : {}",_edgeOid.getString(),e.getMessage());
                logger.trace(ObjectivityUtilities.formatObjyRuntimeException(e),e);
            }
        }
		return _edge;
	}

	@Override
	public EdgeHandle getEdgeHandle() {
		if(_edgeOid != null) {
			// The edge handle is found among the peer edges of this hop's vertex handle, using the
			// edge id as a long; with no edge id or no resolvable vertex the result is null.
			VertexHandleImpl handle = (VertexHandleImpl) getVertexHandle();
			if(handle != null) {
				return handle.findPeerEdgeHandle(ObjectivityUtilities.getLongFromOid(_edgeOid));
			}	
		}
		
		return null;
	}

	@Override
	public Vertex getVertex() {
		if( _vertex == null && _vertexOid != null ) {
			try {
				_vertex=(ObjectivityVertex) _fd.objectFrom(this._vertexOid);
            } catch( LockNotGrantedException lockEx ){
                logger.trace(ObjectivityUtilities.formatObjyRuntimeException(lockEx),lockEx);
                throw StorageException.TRANSACTION_LOCK_NOT_GRANTED( lockEx );
            } catch( FetchCompletedWithErrors fetchEx) {
                logger.debug("getVertex(oid:{}) threw FetchCompletedWithErrors",_vertexOid.getString());
                logger.trace(ObjectivityUtilities.formatObjyRuntimeException(fetchEx),fetchEx);
                throw StorageException.TRANSACTION_LOCK_NOT_GRANTED( fetchEx );
            } catch (ObjyRuntimeException e) {
                logger.debug("getVertex(oid:{}) threw an ObjyRuntimeException : {}",_vertexOid.getString(),e.getMessage());
                logger.trace(ObjectivityUtilities.formatObjyRuntimeException(e),e);
            }
        }
		return _vertex;
	}

	@Override
	public VertexHandle getVertexHandle() {
		// Called first so a hop built from a vertex id is resolved before its handle is read.
		getVertex();
		return _vertex == null ? null : _vertex.getHandle();
	}

	@Override
	public boolean hasEdge() {
		return _edgeOid != null;
	}

}
