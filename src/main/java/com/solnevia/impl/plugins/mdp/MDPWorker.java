/*
 * Stores vertices, their connectors and edges in the three containers of the current container
 * group, clustering through MDPClusterStrategy. That strategy's newContainer callback leads back
 * to replaceContainerGroup. replaceContainerGroup asks the owning MultipleDatabasePlacement for
 * the next group, resolves its three containers from their store strings and returns the one
 * playing the same role as the full container. Containers are resolved through the current
 * session's federation, so loading a group needs an open transaction. Many PlacementWorker
 * operations throw NOT_IMPLEMENTED.
 */
package com.solnevia.impl.plugins.mdp;

import com.solnevia.Edge;
import com.solnevia.EdgeKind;
import com.solnevia.InvalidOperationException;
import com.solnevia.StorageException;
import com.solnevia.Vertex;
import com.solnevia.VertexHandle;
import com.solnevia.impl.GraphSessionData;
import com.solnevia.impl.ObjectivityConnector;
import com.solnevia.impl.ObjectivityEdge;
import com.solnevia.impl.ObjectivityVertex;
import com.solnevia.impl.plugins.PlacementWorker;
import com.solnevia.policies.PolicyChain;
import com.solnevia.tasking.CustomTask;
import com.solnevia.tasking.EdgeRepresentation;
import com.solnevia.tasking.VertexRepresentation;
import com.objy.db.DeadlockException;
import com.objy.db.LockNotGrantedException;
import com.objy.db.ObjectAlreadyPersistentException;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.Session;
import com.objy.db.app.ooFDObj;
import com.objy.db.app.storage.ooContObj;
import com.objy.pm.IGBinding;

import java.util.ArrayList;

public class MDPWorker implements PlacementWorker
{
	/**
	 * The role a container plays within a group, used to pick the matching container after a swap.
	 */
	private static enum StorageGroup { VERTEX, EDGE, CONNECTOR }
	
	/**
	 * The current group as store strings; importContainerGroup resolves the three container fields
	 * below from it.
	 */
	private ContainerGroup				_currentGroup = null;
	private ooContObj					_vertexCont = null;
	private ooContObj					_edgeCont = null;
	private ooContObj					_connectorCont = null;
	private MDPClusterStrategy			_clusterStrategy = null;
	private MultipleDatabasePlacement	_owner = null;
	
	public MDPWorker(Session session, MultipleDatabasePlacement owner) throws StorageException
	{
		try
		{
			this._owner = owner;
			
			// start persistent placement objects and
			// load the first container group into the worker
			_clusterStrategy = new MDPClusterStrategy(this);
			_clusterStrategy.setContainerPageLimit(_owner.getMaxContainerPages());
			_clusterStrategy.setPriorityBits(30);
			// The first group is fetched and resolved inside this transaction because
			// importContainerGroup reads through Session.getCurrent().getFD().
			session.begin();
			// Null is passed because no current group exists yet.
			_currentGroup = _owner.getReplacementContainerGroup(null);
			importContainerGroup();
			session.commit();
		}
		catch (ObjyRuntimeException ex)
		{
			// An Objectivity failure aborts the open transaction and is then rethrown as a
			// placement-creation error.
			if (session.isOpen())
			{
				session.abort();
			}
			throw StorageException.ERROR_CREATING_PLACEMENT(ex);
		}
	}
	
	public void StoreEdge(ObjectivityEdge edge, ObjectivityVertex from, ObjectivityVertex to, short linkId, EdgeKind kind) throws StorageException
	{
		try
		{
			ObjectivityConnector fcon = from.getConnector();
			ObjectivityConnector tcon = to.getConnector();
			
			// Both connectors' edge arrays are locked before the edge is initialized or connected;
			// lock conflicts raised here map to the deadlock and lock-not-granted errors below.
			fcon.lockEdgeArray();
			tcon.lockEdgeArray();
			
			edge.initialize(fcon, tcon);
			_edgeCont.cluster(edge, _clusterStrategy);
			
			// Each side records the edge toward the other, and the target side gets
			// kind.opposite(), so the link reads correctly from both ends.
			fcon.connect(tcon, edge, linkId, kind);
			tcon.connect(fcon, edge, linkId, kind.opposite());
		}
		catch (DeadlockException ex)
		{
			throw StorageException.TRANSACTION_DEADLOCK(ex);
		}
		catch (LockNotGrantedException ex)
		{
			throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(ex);
		}
		catch (ObjectAlreadyPersistentException ex)
		{
			throw StorageException.ELEMENT_ALREADY_PERSISTENT(ex);
		}
		catch (Exception ex)
		{
			throw StorageException.TRANSACTION_GENERAL(ex);
		}
	}

	public void StoreVertex(ObjectivityVertex vertex) throws StorageException
	{
		try
		{
			// The vertex and a new connector are clustered into their containers first, then
			// linked to each other in both directions.
			_vertexCont.cluster(vertex, _clusterStrategy);
			ObjectivityConnector connector = new ObjectivityConnector();
			_connectorCont.cluster(connector, _clusterStrategy);
			
			vertex.initialize(connector);
			connector.initialize(vertex);
		}
		catch (DeadlockException ex)
		{
			throw StorageException.TRANSACTION_DEADLOCK(ex);
		}
		catch (LockNotGrantedException ex)
		{
			throw StorageException.TRANSACTION_LOCK_NOT_GRANTED(ex);
		}
		catch (ObjectAlreadyPersistentException ex)
		{
			throw StorageException.ELEMENT_ALREADY_PERSISTENT(ex);
		}
		catch (Exception ex)
		{
			throw StorageException.TRANSACTION_GENERAL(ex);
		}
	}
	
	public Iterable<ooContObj> GetEdgeContainers()
	{
		// Only the current group's edge container is reported, not those of earlier groups.
		ArrayList<ooContObj> edgeConts = new ArrayList<ooContObj>(1);
		edgeConts.add(_edgeCont);
		return edgeConts;
	}
	
	public Iterable<ooContObj> GetVertexContainers()
	{
		ArrayList<ooContObj> vertCons = new ArrayList<ooContObj>(1);
		vertCons.add(_vertexCont);
		return vertCons;
	}

	public Iterable<Vertex> GetVertexObjects(String ofType)
	{
		return null;
	}
	
	public Iterable<Edge> GetEdgeObjects(String ofType)
	{
		return null;
	}

	public ooContObj replaceContainerGroup(ooContObj fullObject)
	{
		// The role is identified before the swap, because afterwards the fields point at the new
		// group's containers and no comparison would match the full one.
		StorageGroup forContainer = identifyStorageGroup(fullObject);
		
		_currentGroup = _owner.getReplacementContainerGroup(_currentGroup);
		if (_currentGroup == null)
		{
			// A null replacement means the owner has no further group, which is reported as
			// DATABASE_FULL.
			throw StorageException.DATABASE_FULL();
		}
		importContainerGroup();
		return getContainerForGroup(forContainer);
	}

	/* implementation */
	private void importContainerGroup()
	{
		// With no current group, the three container fields keep their previous values.
		if (_currentGroup != null)
		{
			ooFDObj fd = Session.getCurrent().getFD();
			_vertexCont = (ooContObj) fd.objectFrom(_currentGroup.vertexContainer);
			_edgeCont = (ooContObj) fd.objectFrom(_currentGroup.edgeContainer);
			_connectorCont = (ooContObj) fd.objectFrom(_currentGroup.connectorContainer);
		}
	}
	
	private ooContObj getContainerForGroup(StorageGroup forContainer)
	{
		ooContObj container = null;
		
		switch (forContainer)
		{
			case EDGE:
				container = _edgeCont;
				break;
				
			case CONNECTOR:
				container = _connectorCont;
				break;
				
			// VERTEX falls through to here.
			default:
				container = _vertexCont;
		}
		return container;
	}
	
	private StorageGroup identifyStorageGroup(ooContObj fullObject)
	{
		// Any container that does not equal the current edge or connector container is treated as
		// a vertex container.
		StorageGroup result = StorageGroup.VERTEX;
		
		if (fullObject.equals(_edgeCont))
		{
			result = StorageGroup.EDGE;
		}
		else
		{
			if (fullObject.equals(_connectorCont))
			{
				result = StorageGroup.CONNECTOR;
			}
		}
		return result;
	}
	
	/* NOT IMPLEMENTED */
	public void TransactionStarted(GraphSessionData txData) { }

	public void TransactionComplete() { }

	public void PreCommitTransaction() { }
	
	public void StoreEdge(ObjectivityEdge edge, VertexHandle from, VertexHandle to, short linkId, EdgeKind kind) throws StorageException
	{
		throw InvalidOperationException.NOT_IMPLEMENTED();
	}

	public void StoreEdge(ObjectivityEdge edge, long from, long to, short linkId, EdgeKind kind) throws StorageException
	{
		throw InvalidOperationException.NOT_IMPLEMENTED();
	}
	
	public void RemoveVertex(long vertexId) throws StorageException
	{
		throw InvalidOperationException.NOT_IMPLEMENTED();
	}
	
	public void RemoveEdge(long edgeId) throws StorageException
	{
		throw InvalidOperationException.NOT_IMPLEMENTED();
	}
	
	public void Clear()
	{
		throw InvalidOperationException.NOT_IMPLEMENTED();
	}
	
	public void setPolicies(PolicyChain policies)
	{
		// A null or empty chain is accepted and ignored; only a non-empty chain is rejected.
		if ((policies != null) && (policies.size() > 0))
		{
			throw InvalidOperationException.NOT_IMPLEMENTED();
		}
	}
	
	/* Custom Tasking */
	public void submitTask(CustomTask ct)
	{
		throw InvalidOperationException.NOT_IMPLEMENTED();
	}
	
	public void represent(VertexRepresentation vr)
	{
		throw InvalidOperationException.NOT_IMPLEMENTED();		
	}
	
	public void represent(VertexRepresentation from, EdgeRepresentation er, VertexRepresentation to)
	{
		throw InvalidOperationException.NOT_IMPLEMENTED();		
	}
	
	/* Native Implementation */
	public IGBinding getNativeBinding()
	{
		throw InvalidOperationException.NOT_IMPLEMENTED();
	}
}
