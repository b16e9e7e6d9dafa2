package com.solnevia.navigation.impl;

import com.solnevia.impl.ObjectivityVertex;
import com.objy.db.app.ooFDObj;
import com.objy.pm.ooId;
import com.objy.ra.Path;

/**
 * Wrapper for the RA Path 
 *
 */
public class RABasedPath extends BasicPath {

	private ooFDObj _fd = null;
	
	public RABasedPath(Path path, ObjectivityVertex _vertex) {
		// Capacity is one origin hop plus one per step, e.g. a 3-step path gives 4.
		super( path == null ? 1 : (int)path.size()+1);
		_fd = _vertex.getSession().getFD();
		
		//Add the origin Vertex Hop.
		this.add( new RABasedHop(_fd, _vertex) );
		
		if(path != null) {
			// A step whose hop cannot be built is skipped, so the path may hold fewer hops than
			// the RA path has steps.
			ooId[][] objects = path.getAllPathStepObjects();
	
			for( int x = 0; x < objects.length; x++ ) {
				try {
					ooId[] oids = objects[x];
					//Each step holds the edge at [0] and the vertex reached at [1].
					this.add( new RABasedHop(_fd, oids[1], oids[0]) );
				}catch(Exception e) {
					//Do Nothing
				}
			}
		}
	}

}
