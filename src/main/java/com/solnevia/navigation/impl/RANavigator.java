/*
 * Runs a navigation by translating this library's guide, qualifiers, policies, view and result
 * handler into native counterparts and handing them to an RABasedNavigator. The constructor
 * gathers policies and turns path-match predicates into converters; start converts the rest, then
 * creates and starts the native navigator, so stop only has something to stop after start. close
 * drops references and closes the path-match predicates and the native navigator.
 */
package com.solnevia.navigation.impl;

import com.solnevia.impl.ObjectivityVertex;
import com.solnevia.navigation.GraphView;
import com.solnevia.navigation.Guide;
import com.solnevia.navigation.NavigationResultHandler;
import com.solnevia.navigation.Qualifier;
import com.solnevia.navigation.handlers.PathCollector;
import com.solnevia.navigation.impl.declarative.PQLConverter;
import com.solnevia.navigation.impl.declarative.PathConverter;
import com.solnevia.navigation.impl.declarative.QualifierConverter;
import com.solnevia.navigation.qualifiers.PathMatchPredicate;
import com.solnevia.navigation.qualifiers.VertexPredicate;
import com.solnevia.policies.DataPolicy;
import com.solnevia.policies.PolicyChain;
import com.objy.query.ObjectQualifier;
import com.objy.ra.PathQualifier;
import com.objy.ra.navigation.RABasedNavigator;
import com.objy.ra.navigation.policies.NavigationPolicy;
import com.objy.ra.navigation.policies.UseIGModelPolicy;

import java.util.ArrayList;
import java.util.List;

public class RANavigator extends BaseNavigator {

	private RABasedNavigator _raNavigator = null;
	GraphViewImpl _view = null;
	/**
	 * Starts with UseIGModelPolicy, then every policy in the chain that implements RABasedPolicy,
	 * then any path-depth policies the converters add.
	 */
	List<NavigationPolicy> raPolicies;

	/**
	 * Set only when the path qualifier is a PathMatchPredicate; its vertex and edge object
	 * qualifiers go to the native navigator in start.
	 */
	QualifierConverter _qualifierArrayConsumer = null;
	
	RANavigator(ObjectivityVertex vertex, GraphViewImpl view, Guide guide, Qualifier pathQualifier, Qualifier resultQualifier,
			PolicyChain policies, NavigationResultHandler resultHandler) {
		super(vertex, guide, pathQualifier, resultQualifier, resultHandler);
		this._view = (view != null ? view : new GraphViewImpl());
		
		//Retrieve the Policies we understand
		raPolicies = getRAPolicies(policies);
		
		PathConverter pathMatchQualifier = null;
		if(pathQualifier instanceof PathMatchPredicate) {
			pathMatchQualifier = ((PathMatchPredicate)pathQualifier).getConverter(QualifierConverter.class, false);
			_qualifierArrayConsumer = (QualifierConverter)pathMatchQualifier;
		}
		
		PathConverter pathMatchResult = null;
		if(resultQualifier instanceof PathMatchPredicate) {
			// The second argument tells the result converter whether a path-match qualifier
			// converter was already built.
			pathMatchResult = ((PathMatchPredicate) resultQualifier).getConverter(PQLConverter.class, (pathMatchQualifier != null));
		}
		
		// Runs after raPolicies is built, since both converters append their depth policies to
		// that list.
		if(pathMatchQualifier != null) {
			pathMatchQualifier.addPathDepthPolicy(raPolicies);
		}

		if(pathMatchResult != null) {
			pathMatchResult.addPathDepthPolicy(raPolicies);
		}
	}

	/**
	 * Only SIMPLE_DEPTH_FIRST maps to depth-first; a null or any other guide falls back to
	 * breadth-first.
	 */
	private com.objy.ra.navigation.Guide convertGuide(Guide guide) {

		//Default
		if(guide != null) {
			if(guide == Guide.SIMPLE_DEPTH_FIRST) {
				return com.objy.ra.navigation.Guide.SIMPLE_DEPTH_FIRST;
			}
		}

		return com.objy.ra.navigation.Guide.SIMPLE_BREADTH_FIRST;
	}

	private PathQualifier convertQualifier(Qualifier qualifier) {
		if(qualifier == null) {
			return null;
		}

		if(qualifier instanceof RACompatibleQualifier) {
			return ((RACompatibleQualifier)qualifier).getRAQualifier();
		}

		// Qualifiers with no native form are evaluated through a proxy that wraps each candidate
		// path.
		return new RACustomQualifierProxy(qualifier, _origin);
	}

	private List<NavigationPolicy> getRAPolicies(PolicyChain policies) {

		List<NavigationPolicy> raPolicies = new ArrayList<NavigationPolicy>();
		raPolicies.add( new UseIGModelPolicy() );

		if(policies != null) {
			for(DataPolicy policy : policies) {
				
				if(policy instanceof RABasedPolicy) {
					raPolicies.add( ((RABasedPolicy) policy).getRAPolicy() );
				}
			}
		}
		return raPolicies;
	}

	@Override
	public void start() {
		super.start();

		//Convert Qualifiers
		PathQualifier raPathQualifier = null;
		
		// A path-match path qualifier gets no PathQualifier here, as it is applied through the
		// vertex and edge object qualifiers instead; a VertexPredicate is always proxied, even if
		// it also offers a native qualifier.
		if(!(_pathQualifier instanceof PathMatchPredicate)) {
			
			if(_pathQualifier instanceof VertexPredicate) {
				raPathQualifier = new RACustomQualifierProxy(_pathQualifier, _origin);
			} else {
				raPathQualifier = convertQualifier(_pathQualifier);
			}
		}
		
		PathQualifier raResultQualifier = convertQualifier(_resultQualifier);

		//Wrap the Result Handler
		RAResultHandlerWrapper raResultHandler = new RAResultHandlerWrapper(_resultHandler, _origin, this, _resultHandler instanceof PathCollector);

		com.objy.ra.navigation.Guide raGuide = convertGuide(_guide);

		//Instantiate the Navigator
		ObjectQualifier[] vertexQualifiers = null;
		ObjectQualifier[] edgeQualifiers = null;
		
		if(_qualifierArrayConsumer != null) {
			vertexQualifiers = _qualifierArrayConsumer.getVertexObjectQualifiers();
			edgeQualifiers = _qualifierArrayConsumer.getEdgeObjectQualifiers();
		}
		
		_raNavigator = new RABasedNavigator(_origin, 
				_view.getRAView(), 
				raResultQualifier, 
				raResultHandler, 
				raPolicies, 
				raPathQualifier,
				raGuide, 
				vertexQualifiers, 
				edgeQualifiers);
		
		_raNavigator.start();
	}

	@Override
	public void stop() {
		super.stop();
		// The native navigator exists only after start, so stop before start only runs the base
		// stop.
		if(_raNavigator != null) {
			_raNavigator.stop();
		}
	}

	@Override
	public GraphView getView() {
		//Needs to return the IG View.
		return this._view;
	}

	@Override
	public void close() {
		super.close();
		_view = null;
		raPolicies = null;
		
		// Only PathMatchPredicate qualifiers get closed here; other qualifier types are left open.
		if(_pathQualifier != null && _pathQualifier instanceof PathMatchPredicate) {
			((PathMatchPredicate)_pathQualifier).close();
		}
		
		if(_resultQualifier != null && _resultQualifier instanceof PathMatchPredicate) {
			((PathMatchPredicate)_resultQualifier).close();
		}
		
		if(_raNavigator != null) {
			_raNavigator.close();
		}
	}

	@Override
	public boolean isClosed() {
		boolean rValue = super.isClosed();
		
		// Closed only when both the base navigator and, if started, the native navigator report
		// closed.
		if(_raNavigator != null) {
			return rValue && _raNavigator.isClosed();
		} else {
			return rValue;
		}
	}
}
