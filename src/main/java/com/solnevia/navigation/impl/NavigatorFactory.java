package com.solnevia.navigation.impl;

import com.solnevia.NavigationException;
import com.solnevia.impl.ObjectivityVertex;
import com.solnevia.navigation.GraphView;
import com.solnevia.navigation.Guide;
import com.solnevia.navigation.NavigationResultHandler;
import com.solnevia.navigation.Navigator;
import com.solnevia.navigation.Qualifier;
import com.solnevia.navigation.handlers.PathCollector;
import com.solnevia.navigation.policies.UseDistributedNavigation;
import com.solnevia.navigation.policies.UseJavaOnlyNavigator;
import com.solnevia.navigation.qualifiers.PathMatchPredicate;
import com.solnevia.navigation.qualifiers.PathPredicate;
import com.solnevia.policies.PolicyChain;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The NavigatorFactory must be used for creating and configuring any Navigator
 * instance. It must be used since different navigators should be constructed
 * based on a much broader scope of information than what the navigator needs to
 * function (for example, inspecting the policies provided)
 */
public class NavigatorFactory {
	private static final Logger logger = LoggerFactory.getLogger(NavigatorFactory.class);

	/**
	 * Global maximum path depth limit
	 */
	public static final int GLOBAL_MAXIMUM_PATH_DEPTH = 10;
	
	/** Path Match handler used to parse pathMatchPatterns into listeners and the
	 *  relevant map(s).
	 */
	private static PathMatchHandler PATH_MATCH_HANDLER = null;
	
	
	/**
	 * Get a suitably configured navigator. This method is provided as a convenience
	 * for the end user so they do not have to build the qualifiers themselves.
	 * 
	 * @param startingVertex The vertex at which navigation originates
	 * @param view The graph view to navigate, if any
	 * @param pathMatchPattern The match string for the path to be traversed
	 * @param policyChain The policy chain instance that specifies specific choices by the user 
	 *                    regarding how the navigator should be instantiated and operate
	 * @param resultHandler The handler of the result paths
	 * @return the navigator to be used.
	 */
	public static Navigator createNavigator( ObjectivityVertex startingVertex,
			                                 GraphView view,
										     String pathMatchPattern,
										     PolicyChain policyChain,
										     NavigationResultHandler resultHandler ) {
		// A null or empty pattern leaves both qualifiers null.
		PathMatchPredicate pathMatchPredicate = null;
		PathMatchPredicate targetMatchPredicate = null;
		
		if (null != pathMatchPattern && !(pathMatchPattern.isEmpty())) {
			
			// The same PathMatchPredicate serves as both the path and the result qualifier
			pathMatchPredicate = new PathMatchPredicate(pathMatchPattern);
			
			// The same object is used as both the path and the result qualifier. Because it is a
			// PathPredicate, the Java-only branch always rejects it, so a pattern combined with
			// UseJavaOnlyNavigator throws.
			targetMatchPredicate = pathMatchPredicate;	
	   }
		
		
		// Delegate without a custom guide
		return createNavigator(startingVertex,
				               view,
				               null,
				               pathMatchPredicate,
				               targetMatchPredicate,
				               policyChain,
				               resultHandler);
	}

	/**
	 * Get a suitably configured navigator for the given guide and qualifiers.
	 * 
	 * @param startingVertex The vertex at which navigation originates
	 * @param view The graph view to navigate, if any
	 * @param guide The guide interface that steers the navigation
	 * @param pathQualifier The qualifier that will be used for each element in the path being traversed
	 * @param resultQualifier The qualifier that will be used for the vertex at end of the path
	 * @param policyChain The policy chain instance that specifies specific choices by the user 
	 *                    regarding how the navigator should be instantiated and operate
	 * @param resultHandler The handler of the result paths
	 * @return the navigator to be used.
	 */
	public static Navigator createNavigator(ObjectivityVertex startingVertex,
											GraphView view,
			                                Guide guide,
			                                Qualifier pathQualifier, 
			                                Qualifier resultQualifier, 
			                                PolicyChain policyChain, 
			                                NavigationResultHandler resultHandler) {
		
		// Determine if a RANavigator should be used. By default, this will be used. The only
		// time it will NOT be used is due to the UseJavaOnlyNavigator policy being specified.
		boolean useRANavigator = ((null == policyChain) || !policyChain.hasPolicy(UseJavaOnlyNavigator.class));

		// A null policy chain selects the RA navigator. Reaching the else branch therefore means
		// policyChain is non-null, which is why it is dereferenced there without a check.
		if (useRANavigator) {
		
			// Only the simple depth-first and breadth-first guides are supported
			if (guideIsCustom(guide)) {
				throw NavigationException.EXCEPTION_GUIDE_NOT_SUPPORTED();
			}	
    		// The only PathPredicate path qualifier acceptable is the PathMatchPredicate.
    		if ( !(pathQualifier instanceof PathMatchPredicate) && (pathQualifier instanceof PathPredicate) ) {
    			// A null path qualifier passes, since instanceof is false for null.
    			throw NavigationException.EXCEPTION_PATH_PREDICATE_RA_NOT_SUPPORTED();
    		}
	    	
	    	// Any view other than null or a GraphViewImpl fails this cast with a
	    	// ClassCastException.
	    	return new RANavigator(startingVertex, (GraphViewImpl)view, guide, pathQualifier, resultQualifier, policyChain, resultHandler);
			
		} else {
	    	
			// This is the Java Navigator
			
			// Make sure we don't have a view
			if (null != view) {
				// Checks run in this order, so with several unsupported inputs the view error is
				// the one reported.
				throw NavigationException.EXCEPTION_VIEW_NOT_SUPPORTED();
			}
			// The path collector is not supported by the Java navigator
			if (resultHandler instanceof PathCollector) {
				throw NavigationException.EXCEPTION_PATH_COLLECTION_JAVA_NOT_SUPPORTED();
			}
			
			// Create the correct Java Navigator instance with the given parameters.
			if (pathQualifier instanceof PathPredicate || resultQualifier instanceof PathPredicate) {
				// Unlike the RA branch, every PathPredicate is rejected here, PathMatchPredicate
				// included.
				throw NavigationException.EXCEPTION_PATH_PREDICATE_JAVA_NOT_SUPPORTED();
			}
			
			if (policyChain.hasPolicy(UseDistributedNavigation.class)) {
				throw NavigationException.EXCEPTION_DISTRIBUTED_NOT_SUPPORTED();
			}
			return new SynchronousNavigator(startingVertex, guide, pathQualifier, resultQualifier, resultHandler, policyChain);
		    
			
			}
		

	}
	
	
	/**
	 * Construct the path match handler if it has not yet been created
	 */
	public static PathMatchHandler getMatchHandler() {
		// Created on the first call and then shared by all callers.
		if(null == PATH_MATCH_HANDLER) {
			PATH_MATCH_HANDLER = new PathMatchHandler();
		}
		return PATH_MATCH_HANDLER;

	}
	
	/** Does the guide represent a custom (non-SIMPLE_DEPTH or SIMPLE_BREADTH) guide?
	 * 
	 * @param guide the guide to check
	 * @return true if the guide is set and is neither simple guide
	 */
	private static boolean guideIsCustom(Guide guide) {
		
		// Compared by identity with the two built-in guides. A null guide counts as not custom and
		// is accepted.
		return ((null != guide) && 
				(guide != Guide.SIMPLE_DEPTH_FIRST) &&
				(guide != Guide.SIMPLE_BREADTH_FIRST)
		);
	}
}
