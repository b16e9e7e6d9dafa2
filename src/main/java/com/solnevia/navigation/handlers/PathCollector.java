package com.solnevia.navigation.handlers;

import com.solnevia.NavigationException;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.ObjectivityVertex;
import com.solnevia.navigation.NavigationResultHandler;
import com.solnevia.navigation.Navigator;
import com.solnevia.navigation.Path;
import com.solnevia.navigation.impl.BasicPath;
import com.solnevia.navigation.impl.RABasedHop;
import com.objy.db.app.ooFDObj;
import com.objy.ra.PathObjects;

/**
 * A result handler that collects all result paths into an array
 */
public class PathCollector implements NavigationResultHandler {

	/**
	 * Starts empty, so the getters return an empty array and zero before any results are set.
	 */
	private Path[] results = new Path[0];

	/**
	 * Results arrive in bulk through setPathResults, not path by path. This is why
	 * CompositeResultHandler and the Java navigator reject this handler.
	 */
	@Override
	public void handleResultPath(Path resultPath, Navigator sender) {
		throw new NavigationException("This method is not currently supported.");
	}
	
	@Override
	public void handleNavigatorFinished(Navigator sender) {
		throw new NavigationException("This method is not currently supported.");
	}
	
	/**
	 * Get the result paths collected thus far
	 * @return the array of paths
	 */
	public Path[] getPaths() {
		return results;
	}
	
	/**
	 * Get the number of result paths collected
	 * @return the `long` count
	 */
	public long getPathCount() {
		return results.length;
	}
	
	/**
	 * Print the paths collected.
	 */
	public void printPaths() {
		PrintResultHandler.printResults(results, "");
	}
	
	/**
	 * Replaces any earlier results. Each path starts with a hop for the starting vertex, followed
	 * by one hop per edge/vertex pair.
	 */
	public void setPathResults(ObjectivityVertex startingVertex, PathObjects[] paths, Navigator sender) {
		results = new Path[paths.length];
		
		ooFDObj fd = startingVertex.getSession().getFD();
		for (int i=0; i < paths.length; i++) {
			// The array must have even length. Each pair is an edge oid at an even index followed
			// by its vertex oid.
			long[] oids = paths[i].getPathObjectArray();
			Path p = new BasicPath(oids.length);
			p.add(new RABasedHop(fd, startingVertex));
			// The path objects alternate edge and vertex oids
			for (int j=0; j < oids.length; j +=2) {
				// Example: oids [e1, v1, e2, v2] give three hops: the start, (v1, e1) and (v2,
				// e2).
				p.add(new RABasedHop(fd,
									 ObjectivityUtilities.getPMOidFromLong(oids[j+1]),
									 ObjectivityUtilities.getPMOidFromLong(oids[j])));
			}
			results[i] = p;
		}
		
	}
	
}
