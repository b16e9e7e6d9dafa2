/*
 * Holds a persisted graph vertex whose edge and neighbor queries all go through a
 * VertexHandleImpl, built lazily from the connector's object id packed into one long. Edge
 * creation and navigation instead reach the GraphDatabase stored in the current Objectivity
 * session's graph data. Calls must follow an order: initialize has to create the connector
 * reference before getHandle can read it. The vertex must also be persistent, and navigation and
 * edge creation need a current session. The handle is cached in a transient field, so it is
 * rebuilt after the object is reloaded.
 */
package com.solnevia.impl;

import com.solnevia.BaseEdge;
import com.solnevia.BaseVertex;
import com.solnevia.EdgeHandle;
import com.solnevia.EdgeKind;
import com.solnevia.GraphDatabase;
import com.solnevia.InvalidOperationException;
import com.solnevia.Vertex;
import com.solnevia.VertexHandle;
import com.solnevia.navigation.GraphView;
import com.solnevia.navigation.Guide;
import com.solnevia.navigation.Hop;
import com.solnevia.navigation.NavigationResultHandler;
import com.solnevia.navigation.Navigator;
import com.solnevia.navigation.Qualifier;
import com.solnevia.navigation.handlers.CompositeResultHandler;
import com.solnevia.navigation.impl.NavigatorFactory;
import com.solnevia.policies.PolicyChain;
import com.solnevia.transformation.FormatterBridge;
import com.objy.db.app.Session;
import com.objy.db.internal.Ref;
import com.objy.db.ooSessionDataNotFound;

import java.util.Collection;
import java.util.Map;

/**
 * Represents a graph vertex and it's connections to other vertices (Objectivity
 * specific implementation).  
 */
public class ObjectivityVertex extends ObjectivityElement implements Vertex
{
   /**
    * Reference to the connector whose object id becomes this vertex's handle id; stays null until
    * one of the initialize methods runs.
    */
   private Ref<ObjectivityConnector> connector;
   
   /**
    * Not persisted, so it starts as null on every loaded instance; getHandle fills it on first use
    * and setHandle can preset it.
    */
   private transient VertexHandleImpl handle = null;

   /**
    * Initializes the vertex without a connector.
    */
   public void initialize() {
	   initialize(null);
   }
   
   /**
    * Initializes the connector reference and sets it to the given connector if not null.
    */
   public void initialize(ObjectivityConnector connector) {
	  // The reference is created even when no connector is given, so later calls to getOid have a
	  // reference object to read; the target is set only for a non-null connector.
	  this.connector = new Ref<>(this, "connector");
  	  if (connector != null) {
		  this.connector.setObject(connector);
	  }
  }
   
   @Override
   public VertexHandle getHandle() {
	   // Throws RuntimeException for a null or non-persistent vertex before any persistent state
	   // is read.
	   ObjectivityUtilities.checkPersistent(this);
	      fetch();
	      if (handle == null) {
	          // getLongFromOid packs slot, page, container and database into 16 bits each, slot
	          // highest; e.g. slot 1, page 2, container 3, database 4 gives 0x0001000200030004,
	          // and any part above 0xFFFF loses its high bits.
	          handle = new VertexHandleImpl(ObjectivityUtilities.getLongFromOid(connector.getOid()));
	      }
	      return handle;
   }

   protected void setHandle(VertexHandleImpl h) {
	   handle = h;
   }

   /* (non-Javadoc)
    * @see com.solnevia.Vertex#getId()
    */
   @Override
   public long getId()
     throws InvalidOperationException
   {
	 // Goes through getHandle, so the same persistence check, fetch and handle caching apply.
	 return getHandle().getId();
   }
   
   /* (non-Javadoc)
    * @see com.solnevia.Vertex#addEdge(com.solnevia.BaseEdge, com.solnevia.Vertex, com.solnevia.EdgeKind)
    */
   @Override
   @Deprecated
   public long addEdge(BaseEdge edge, Vertex target, EdgeKind edgeKind) {
	  
	  ObjectivityUtilities.checkPersistent(this);
	  // requireGraphReference throws InvalidOperationException when no session is current and
	  // IllegalStateException when the session has no graph data, so an edge is only added through
	  // a real graph.
	  return requireGraphReference().addEdge(edge, this, target, edgeKind);
 }

   /* (non-Javadoc)
    * @see com.solnevia.Vertex#addEdge(com.solnevia.BaseEdge, com.solnevia.Vertex, com.solnevia.EdgeKind, short)
    */
   @Override
   public long addEdge(BaseEdge edge, Vertex target, EdgeKind edgeKind, short edgeOrder) {
	   ObjectivityUtilities.checkPersistent(this);
	   return requireGraphReference().addEdge(edge, this, target, edgeKind, edgeOrder);
   }

   /* (non-Javadoc)
    * @see com.solnevia.Vertex#getEdges()
    */
   @Override
   public Iterable<EdgeHandle> getEdges()
   {
	return getHandle().getEdgeHandles();
   }

   @Override
   public Iterable<EdgeHandle> getEdges(Class<? extends BaseEdge> edgeClass, String edgeName, EdgeKind...edgeKinds)
   {
	// The class is reduced to its fully qualified name, which is how the string overload names
	// types; a null edgeClass fails here with NullPointerException.
	return getHandle().getEdgeHandles(edgeClass.getName(), edgeName, edgeKinds);
   }

   @Override
   public Iterable<EdgeHandle> getEdges(String edgeClassName, String edgeName, EdgeKind...edgeKinds)
   {
	return getHandle().getEdgeHandles(edgeClassName, edgeName, edgeKinds);
   }

   @Override
   public Iterable<EdgeHandle> getEdges(Qualifier qualifier)
   {
	// The cast holds because the handle field is typed VertexHandleImpl, so getHandle can only
	// return that type.
	return ((VertexHandleImpl) getHandle()).getEdgeHandles(qualifier);
   }

   /* (non-Javadoc)
    * @see com.solnevia.Vertex#getEdgeCount()
    */
   @Override
   public int getEdgeCount()
   {
	return getHandle().getEdgeCount();
   }

   /* (non-Javadoc)
    * @see com.solnevia.Vertex#getAllEdges(java.lang.String, java.lang.String, com.solnevia.EdgeKind[])
    */
   @Override
   public Collection<EdgeHandle> getAllEdges(String baseType, String type, EdgeKind... kinds)
   {
	return getHandle().getAllEdgeHandles(baseType, type, kinds);
   }
   
   /* (non-Javadoc)
    * @see com.solnevia.Vertex#isNeighbor(long)
    */
   @Override
   public boolean isNeighbor(long oid) {
	return getHandle().isNeighbor(oid);
   }

   /* (non-Javadoc)
    * @see com.solnevia.Vertex#getEdgeToNeighbor(long)
    */
   @Override
   public EdgeHandle getEdgeToNeighbor(long neighborId)
   {
	return getHandle().getEdgeToNeighbor(neighborId);
   }

   @Override
   public Map<Long, EdgeHandle> getEdgeToNeighbors(Collection<Long> neighborIds)
   {
	return getHandle().getEdgeToNeighbors(neighborIds);
   }

   /* (non-Javadoc)
    * @see com.solnevia.Vertex#getEdgesToNeighbor(long)
    */
   @Override
   public Iterable<EdgeHandle> getEdgesToNeighbor(long neighborId)
   {
	return getHandle().getEdgesToNeighbor(neighborId);
   }
   
   @Override
   public Collection<EdgeHandle> getAllEdgesToNeighbor(long neighborId)
   {
	// The null fills the type parameter and the kinds array is empty, leaving BaseEdge's class
	// name as the only filter given to the full overload.
	return getHandle().getAllEdgesToNeighbor(neighborId, BaseEdge.class.getName(), null);
   }

   @Override
   public Collection<EdgeHandle> getAllEdgesToNeighbor(long neighborId, String baseType, String type, EdgeKind... kinds)
   {
	return getHandle().getAllEdgesToNeighbor(neighborId, baseType, type, kinds);
   }

   /* (non-Javadoc)
    * @see com.solnevia.Vertex#getNeighbors()
    */
   @Override
   public Iterable<VertexHandle> getNeighbors()
   {
	return getHandle().getNeighborHandles();
   }

    @Override
    /* (non-Javadoc)
     * @see com.solnevia.Vertex#getNeighbors(java.lang.Class, java.lang.String, com.solnevia.EdgeKind[])
     */
    public Iterable<VertexHandle> getNeighbors(Class<? extends BaseVertex> vertexClass, String vertexName, EdgeKind... edgeKinds)
    {
      return getHandle().getNeighborHandles(vertexClass.getName(), vertexName, edgeKinds);
    }

   @Override
   /* (non-Javadoc)
    * @see com.solnevia.Vertex#getNeighbors(java.lang.String, java.lang.String, com.solnevia.EdgeKind[])
    */
   public Iterable<VertexHandle> getNeighbors(String baseType, String vertexName, EdgeKind... edgeKinds)
   {
	return getHandle().getNeighborHandles(baseType, vertexName, edgeKinds);
   }

   @Override
   /* (non-Javadoc)
    * @see com.solnevia.Vertex#getNeighbors(com.solnevia.navigation.Qualifier)
    */
   public Iterable<VertexHandle> getNeighbors(Qualifier qualifier)
   {
      return ((VertexHandleImpl) getHandle()).getNeighborHandles(qualifier);
   }

   @Override
   /* (non-Javadoc)
    * @see com.solnevia.Vertex#getAllNeighbors(java.lang.String, java.lang.String, com.solnevia.EdgeKind[])
    */
   public Collection<VertexHandle> getAllNeighbors(String baseType, String type, EdgeKind... edgeKinds)
   {
	 return getHandle().getAllNeighborHandles(baseType, type, edgeKinds);
   }


	@Override
	public Iterable<Hop> getNeighborHops() {
	  return getHandle().getNeighborHops();
	  }

	@Override
	/* (non-Javadoc)
	 * @see com.solnevia.Vertex#getAllNeighborHops(java.lang.String, java.lang.String, com.solnevia.EdgeKind[])
	 */
	public Collection<Hop> getAllNeighborHops(String baseType, String type, EdgeKind... edgeKinds) {
	  return getHandle().getAllNeighborHops(baseType, type, edgeKinds);
	  }

	@Override
	public Iterable<Hop> getNeighborHops(Class<? extends BaseEdge> edgeClass, String edgeName, EdgeKind... edgeKinds)
	{
	  return getHandle().getNeighborHops(edgeClass.getName(), edgeName, edgeKinds);
	  }

	@Override
	/* (non-Javadoc)
	 * @see com.solnevia.Vertex#getNeighborHops(java.lang.String, java.lang.String, com.solnevia.EdgeKind[])
	 */
	public Iterable<Hop> getNeighborHops(String baseType, String edgeName, EdgeKind... edgeKinds)
	{
	  return getHandle().getNeighborHops(baseType, edgeName, edgeKinds);
	}

   @Override
   /* (non-Javadoc)
    * @see com.solnevia.Vertex#getNeighborHops(com.solnevia.navigation.Qualifier)
    */
   public Iterable<Hop> getNeighborHops(Qualifier qualifier)
   {
     return ((VertexHandleImpl) getHandle()).getNeighborHops(qualifier);
   }

   /* (non-Javadoc)
    * @see com.solnevia.Vertex#navigate(com.solnevia.navigation.GraphView, com.solnevia.navigation.Guide, com.solnevia.navigation.Qualifier, com.solnevia.navigation.Qualifier, com.solnevia.policies.PolicyChain, com.solnevia.navigation.NavigationResultHandler)
    */
   @Override
	public Navigator navigate(GraphView view, Guide guide, Qualifier vertexQualifier, Qualifier edgeQualifier, PolicyChain dataPolicies, NavigationResultHandler resultsHandler) 
	{
      ObjectivityUtilities.checkPersistent(this);

      // Checked before the handler is configured, because setGraphForFormatterHandler would
      // silently skip a null and the navigator would receive it.
      if (resultsHandler == null) {
      	throw new IllegalArgumentException("The resultHandler must not be null");
      }

      // The graph may be null here when the session has no graph data; unlike addEdge, navigation
      // goes ahead without it.
      setGraphForFormatterHandler(resultsHandler, getGraphReference());

      // create the navigator from the given options and return it
		return NavigatorFactory.createNavigator(this, view, guide, vertexQualifier, edgeQualifier, dataPolicies, resultsHandler);
	}

   /* (non-Javadoc)
    * @see com.solnevia.Vertex#navigate(com.solnevia.navigation.GraphView, java.lang.String, com.solnevia.policies.PolicyChain, com.solnevia.navigation.NavigationResultHandler)
    */
   @Override
	public Navigator navigate(GraphView view, String navigation, PolicyChain dataPolicies, NavigationResultHandler resultsHandler) 
	{
      ObjectivityUtilities.checkPersistent(this);

      if (resultsHandler == null) {
      	throw new IllegalArgumentException("The resultHandler must not be null");
      }

		setGraphForFormatterHandler(resultsHandler, getGraphReference());
		
      // create the navigator from the given options and return it
		return NavigatorFactory.createNavigator(this, view, navigation, dataPolicies, resultsHandler);
	}
   
   /**
    * Only FormatterBridge and CompositeResultHandler handlers receive the graph; any other handler
    * is left unchanged.
    */
   private static void setGraphForFormatterHandler(NavigationResultHandler handler, GraphDatabase graph) {
       // FormatterBridge is tested first, so a handler that is both types is configured only
       // through the FormatterBridge branch.
       if(handler instanceof FormatterBridge) {
           ((FormatterBridge)handler).setGraphInstance(graph);
       }
       else if(handler instanceof CompositeResultHandler) {
    	   CompositeResultHandler compositeHandler = (CompositeResultHandler)handler;
    	   compositeHandler.setGraphInstance(graph);
       }
   }

   /**
 * @return the graph of the current session, or null if the session has no graph data
 */
private GraphDatabase getGraphReference() {
	GraphDatabase graph = null;
    // The graph is looked up through the session current on this thread, not through anything
    // stored on the vertex.
    Session session = Session.getCurrent();
    if (session != null) {
        try {
           GraphSessionData sessionData = SolneVia.getSessionData(session);
           graph = sessionData.getGraph();
        } catch (ooSessionDataNotFound e) {
           // Missing session data is turned into null so that callers can choose whether to fail,
           // as requireGraphReference does.
           graph = null;
        }
      } else {
		 // No current session means no transaction, so this is reported as
		 // InvalidOperationException instead of returning null.
		 throw InvalidOperationException.NOT_IN_TRANSACTION();
      }
	return graph;
}

/**
 * @return the graph of the current session; throws if the session has no graph data
 */
private GraphDatabase requireGraphReference() {
    GraphDatabase graph = getGraphReference();
    // Turns a null graph from getGraphReference into an exception, so that callers such as addEdge
    // never use a null graph.
    if (graph == null) {
        throw new IllegalStateException("The current session has no graph session data");
    }
    return graph;
}

/**
    * Direct access to the connector is not supported.
    *
    * @throws UnsupportedOperationException always
    */
   public ObjectivityConnector getConnector()
   {
	   // Unconditional; the connector can be reached only through the handle built from its object
	   // id.
	   throw new UnsupportedOperationException("Only native connector manipulation allowed");
   }
}
