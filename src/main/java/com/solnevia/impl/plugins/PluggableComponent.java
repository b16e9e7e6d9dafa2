package com.solnevia.impl.plugins;

import com.solnevia.ConfigurationException;
import com.solnevia.StorageException;
import com.solnevia.impl.GraphProperties;
import com.objy.db.app.Connection;

/**
 * A component that is set up once through configure, with a connection and a graph properties
 * snapshot.
 */
public interface PluggableComponent {
	
	/**
	 * Configures the component with a connection and a snapshot of the graph properties.
	 * 
	 * @throws ConfigurationException
	 * @throws StorageException
	 */
	public void configure(Connection conn, GraphProperties propertiesSnapshot) throws ConfigurationException, StorageException;

}
