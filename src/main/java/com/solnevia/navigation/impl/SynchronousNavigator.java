package com.solnevia.navigation.impl;

import com.solnevia.EdgeHandle;
import com.solnevia.InvalidOperationException;
import com.solnevia.NavigationException;
import com.solnevia.VertexHandle;
import com.solnevia.impl.ObjectivityVertex;
import com.solnevia.impl.VertexHandleImpl;
import com.solnevia.navigation.Guide;
import com.solnevia.navigation.Hop;
import com.solnevia.navigation.NavigationResultHandler;
import com.solnevia.navigation.Path;
import com.solnevia.navigation.Qualifier;
import com.solnevia.navigation.policies.EdgeTraversalPolicy;
import com.solnevia.navigation.policies.MaximumPathDepthPolicy;
import com.solnevia.navigation.policies.MaximumResultCountPolicy;
import com.solnevia.policies.PolicyChain;

import java.util.List;
import java.util.Stack;

/**
 * <code>SynchronousNavigator</code>
 */
public class SynchronousNavigator extends BaseNavigator
{
   /**
    * Used unless a MaximumPathDepthPolicy supplies another value, which must be at least 1.
    */
   int _maximumPathDepth = 10;
   long _maximumResultCount;
   long _completedResultCount;
   /**
    * Stays false until setMaximumResultCount is called, so without a MaximumResultCountPolicy
    * results are unlimited.
    */
   boolean _checkMaxResults = false;
   boolean _stopped = false;
   boolean _unguided = false;   // identifies impl type
   boolean _breadthByDefault = true;   // applies to unguided navigators
   EdgeTraversalPolicy _traversalPolicy = null;

   /**
    * The single mutable path shared by the whole traversal. Handlers and qualifiers receive this
    * same object, so its contents change after they return. Every push must be matched by a pop.
    */
   PathStack _currentPath = null;
  
   /**
    * Constructor
    * 
    * @param origin
    * @param guide
    * @param pathQualifier
    * @param resultQualifier
    * @param resultHandler
    * @param policyChain
    */
   public SynchronousNavigator(ObjectivityVertex origin, Guide guide, Qualifier pathQualifier, Qualifier resultQualifier,
         NavigationResultHandler resultHandler, PolicyChain policyChain)
   {
      super(origin, guide, pathQualifier, resultQualifier, resultHandler);

      MaximumPathDepthPolicy maxPathDepthPolicy = policyChain.getPolicy(MaximumPathDepthPolicy.class);
      if (maxPathDepthPolicy != null)
         setMaximumPathDepth((int) maxPathDepthPolicy.getMaximumDepth());

      MaximumResultCountPolicy maxResultPolicy = policyChain.getPolicy(MaximumResultCountPolicy.class);
      if (maxResultPolicy != null)
         setMaximumResultCount(maxResultPolicy.getMaximumResultCount());

      _traversalPolicy = policyChain.getPolicy(EdgeTraversalPolicy.class);
      if(_traversalPolicy == null)
         _traversalPolicy = EdgeTraversalPolicy.DEFAULT;
      
      // A null guide or one of the two simple guides runs unguided with a fixed order. Any other
      // guide is asked for a strategy at every vertex.
      if(_guide == null || _guide == Guide.SIMPLE_BREADTH_FIRST)
      {
         _unguided = true;
         _breadthByDefault = true;
      }
      else if(_guide == Guide.SIMPLE_DEPTH_FIRST)
      {
         _unguided = true;
         _breadthByDefault = false;
      }

      // initialize path
      _currentPath = new PathStack();
   }

   /* (non-Javadoc)
    * @see com.solnevia.navigation.impl.BaseNavigator#start()
    */
   @Override
   public void start()
   {
      super.start();

      try
      {
         // A stopped navigator cannot be restarted. This exception is wrapped by the catch below
         // like any other.
         if (_stopped)
            throw InvalidOperationException.NAVIGATION_COMPLETE();

         // The origin is only expanded; it is never passed to the result qualifier on its own.
         Hop startHop = new BasicHop(_origin.getHandle());
         if (shouldProcessHop(startHop, _breadthByDefault))
         {
            processHop(startHop);
         }
      }
      catch (Exception unknownException)
      {
         // Every exception is wrapped, including NavigationExceptions thrown by callbacks. The
         // finally block still notifies the handler that navigation finished.
         throw NavigationException.EXCEPTION_INTERNAL(unknownException);
      }
      finally
      {
         // finished - fire event and exit
         getResultHandler().handleNavigatorFinished(this);
      }
   }


   /**
    * Descends only when not stopped, not over depth, and the vertex is not already on the path,
    * which prevents cycles. Breadth-first checks the depth after the children were reported and
    * depth-first checks it before, hence >= versus >. With depth 10, both report paths of at most
    * 11 hops.
    */
   private boolean shouldProcessHop(Hop navigationHop, boolean breadthFirst)
   {
      
      boolean overDepth = false;
      if(breadthFirst)
      {
         if( _currentPath.size() >= _maximumPathDepth )
            overDepth = true;
      }
      else
      {
         if( _currentPath.size() > _maximumPathDepth )
            overDepth = true;
      }
      
      boolean process = !_stopped && !overDepth && !_currentPath.containsVertex(navigationHop.getVertexHandle());
      return process;
   }

   /**
    * A path rejected by the path qualifier is not expanded, but the caller may already have
    * reported it as a result.
    */
   private void processHop(Hop navigationHop)
   {
      _currentPath.push(navigationHop);

      // A null path qualifier accepts every path.
      if (_pathQualifier == null || callPathQualifier(_currentPath))
      {
         if(_unguided)
         {
            // this is unguided, just process all hops.
            List<Hop> hopList = ((VertexHandleImpl) navigationHop.getVertexHandle()).getNavigationHopList(_traversalPolicy);
            processHopList(hopList, _breadthByDefault);
         }
         else
         {
            // this is guided. get the hops, guide the execution, then process.
            List<Hop> hopList = ((VertexHandleImpl) navigationHop.getVertexHandle()).getNavigationHopList(_traversalPolicy);
            Guide.Strategy strategy = callGuide(navigationHop.getVertexHandle(), hopList);
            // The returned strategy applies to this vertex's hops only; each vertex below asks the
            // guide again.
            processHopList(hopList, strategy == Guide.Strategy.BREADTH_FIRST);
         }
      }

      // finished processing this path - pop back to the previous
      _currentPath.pop();
   }

   /**
    * Breadth-first reports every child of this vertex before descending into any of them. Its
    * first pass skips cycles but ignores depth and stop. Depth-first reports each child and then
    * descends into it immediately.
    */
   private void processHopList(List<Hop> hopList, boolean breadthFirst)
   {
      // breadth first
      if(breadthFirst)
      {
         // -- pass one - this will handle results and potential loops.
         for (Hop navigationHop : hopList)
         {
            if (!_currentPath.containsVertex(navigationHop.getVertexHandle()))
            {
               // find and handle path results, if possible
               _currentPath.push(navigationHop);
               if (callResultQualifier(_currentPath))
                  callResultHandler(_currentPath);

               // done
               _currentPath.pop();
            }
         }

         // -- pass two - descend paths, if not cyclic or over depth
         for (Hop navigationHop : hopList)
         {
            if (shouldProcessHop(navigationHop, breadthFirst))
               processHop(navigationHop);

         }

      }
      else // depth first
      {

         // -- pass one - descend the list, looking for results and handling.
         for (Hop navigationHop : hopList)
         {
            if (shouldProcessHop(navigationHop, breadthFirst))
            {
                // find and handle path results, if possible
               _currentPath.push(navigationHop);
               if (callResultQualifier(_currentPath))
                  callResultHandler(_currentPath);

                // done
               _currentPath.pop();
               
               // now process it
               processHop(navigationHop);
            }
         }

      }
   }

   private boolean callPathQualifier(PathStack path)
   {
      try
      {
         return _pathQualifier.qualify(_currentPath);
      }
      catch (Exception qualifierException)
      {
         throw NavigationException.EXCEPTION_PATH_QUALIFIER(qualifierException);
      }
   }

   private void callResultHandler(PathStack path)
   {
      try
      {
         // only the result handler has to be checked for the max result count
         if (_checkMaxResults)
         {
            // The count is compared before it is incremented. With a limit of 3, results 1 to 3
            // are delivered and the fourth calls stop() instead.
            if ((_completedResultCount++) < _maximumResultCount)
               _resultHandler.handleResultPath(path, this);
            else
               stop();
         }
         else
         {
            _resultHandler.handleResultPath(path, this);
         }

      }
      catch (Exception handlerException)
      {
         throw NavigationException.EXCEPTION_RESULT_HANDLER(handlerException);
      }
   }

   private boolean callResultQualifier(PathStack path)
   {
      try
      {
         // A null result qualifier accepts every path.
         return _resultQualifier != null ? _resultQualifier.qualify(path) : true;
      }
      catch (Exception qualifierException)
      {
         throw NavigationException.EXCEPTION_RESULT_QUALIFIER(qualifierException);
      }
   }

   private Guide.Strategy callGuide(VertexHandle navState, List<Hop> hops)
   {
      try
      {
         return _guide.getHopOrder(navState, hops);
      }
      catch (Exception guideException)
      {
         throw NavigationException.EXCEPTION_GUIDE(guideException);
      }
   }

   /**
    * Gets the maximum path depth for this navigator
    * 
    * @return the maximum path depth
    */
   public int getMaximumPathDepth()
   {
      return _maximumPathDepth;
   }

   /**
    * Sets the maximum path depth for this navigator
    * 
    * @param depth
    */
   public void setMaximumPathDepth(int depth)
   {
      if (depth < 1)
         throw new IllegalArgumentException("Depth must be a positive integer");

      _maximumPathDepth = depth;
   }

   /**
    * Sets the maximum number of <code>Path</code>s delivered to the result handler
    * 
    * @param count
    */
   public void setMaximumResultCount(long count)
   {
      if (count < 1)
         throw new IllegalArgumentException("Result Count must be a positive long");

      _checkMaxResults = true;
      _maximumResultCount = count;
   }

   /**
    * Stops the activity in this <code>Navigator</code>
    */
   @Override
   public void stop()
   {
      super.stop();
      // Once set, shouldProcessHop refuses all further descent, so the traversal unwinds.
      _stopped = true;
   }


   /* THis is not the best method for pathStack, as the Stack implements
    * a pointless get(int) and returns an object - a Vector feature that should not even be here.
    * We should look into making our own stack - for our own purposes.
    */
   private class PathStack extends Stack<Hop> implements com.solnevia.navigation.Path
   {

      @Override
      public Hop getFinalHop()
      {
         return peek();
      }

      public boolean containsVertex(VertexHandle handle)
      {
         for(Hop hop : this)
         {
            // Vertices are matched by id, not by handle identity.
            if(hop.getVertexHandle().getId() == handle.getId())
               return true;
         }
         return false;
      }

      public boolean containsEdge(EdgeHandle handle)
      {
         // A null edge handle counts as id 0, so it matches any hop whose edge handle is null.
         long id =  handle == null? 0 : handle.getId();
         for(Hop hop : this)
         {
            long testId =  hop.getEdgeHandle() == null? 0 : hop.getEdgeHandle().getId();
            if( id == testId)
               return true;
         }
         return false;
      }
   }
}
