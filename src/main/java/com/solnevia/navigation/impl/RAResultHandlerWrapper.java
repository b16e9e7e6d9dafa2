package com.solnevia.navigation.impl;

import com.solnevia.impl.ObjectivityVertex;
import com.solnevia.navigation.Navigator;
import com.solnevia.navigation.handlers.PathCollector;
import com.objy.ra.Path;
import com.objy.ra.PathObjects;
import com.objy.ra.navigation.NavigationResultHandler;

/**
 * Wrapper class for RA result handler
 */
public class RAResultHandlerWrapper extends NavigationResultHandler
{

   /**
    * Adapts an SolneVia result handler to RA navigation callbacks. Every callback is
    * forwarded with the SolneVia navigator given here, never with the RA navigator it
    * receives.
    */
   public RAResultHandlerWrapper(com.solnevia.navigation.NavigationResultHandler igHandler, ObjectivityVertex origin,
         Navigator igNavigator, boolean reverseMode)
   {
      super(reverseMode);
      _igHandler = igHandler;
      _origin = origin;
      _igNavigator = igNavigator;
   }

   com.solnevia.navigation.NavigationResultHandler _igHandler = null;
   ObjectivityVertex _origin = null;
   Navigator _igNavigator = null;
      
   @Override
   public void handleResultPath(Path path, com.objy.ra.navigation.Navigator navigator)
   {
	   // Each RA path is wrapped together with the origin vertex before it is delivered.
	   RABasedPath wrappedPath = new RABasedPath(path, _origin);    
	   _igHandler.handleResultPath(wrappedPath, _igNavigator);
   }


   @Override
   public final void handleResultPaths(PathObjects[] rootPathObjects, com.objy.ra.navigation.Navigator navigator)
   {
      // Bulk path results reach only PathCollector handlers; any other handler type never sees
      // them.
      if(_igHandler instanceof PathCollector)
      {
         ((PathCollector)_igHandler).setPathResults(_origin, rootPathObjects, _igNavigator);
      }
   }

   @Override
   public void handleNavigatorFinished(com.objy.ra.navigation.Navigator navigator)
   {
      _igHandler.handleNavigatorFinished(_igNavigator);
   }

}
