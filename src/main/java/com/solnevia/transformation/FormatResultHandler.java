package com.solnevia.transformation;

import com.solnevia.Element;
import com.solnevia.GraphDatabase;
import com.solnevia.InvalidOperationException;
import com.solnevia.navigation.Path;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The FormatResultHandler receives the navigation results as paths and
 * formats them in the output stream using the output format of the implementing class.
 * Attempting to format a file format such as GraphML with no output stream defined will cause
 * an UndefinedOutputStreamException.<br>
 * <br>
 * 
 * Classes extending FormatResultHandler must implement the formatResultPath method.
 *
 */
public abstract class FormatResultHandler {
	protected static final String	UNSUPPORTED_TYPE	= "Type Not Supported";
	
	/**
	 * Default stream discards every byte, so formatting succeeds but writes nowhere until
	 * setOutputStream is called. Subclasses' null checks fire only when null is set explicitly.
	 */
	private OutputStream	_stream = new NullOutputStream();
	private GraphDatabase	_graph;
	
	protected FormatResultHandler() {
		//Do Nothing
	}
	
	/**
	 * Gets the output stream for this formatter.
	 * 
	 * @return	(OutputStream) The output stream for this formatter.
	 */
	public OutputStream getOutputStream() {
		return _stream;
	}
	
	/**
	 * Sets the OutputStream on this formatter.
	 * 
	 * @param stream	The OutputStream to use.
	 */
	public void setOutputStream(OutputStream stream) {
		// Null is accepted here. Both subclasses then throw UndefinedOutputStreamException on the
		// next formatted path.
		_stream = stream;
	}
	
	/**
	 * Sets the graph database on the formatter handler.
	 * 
	 * @param graph	(GraphDatabase) The graph database to set on this formatter handler.
	 */
	public void setGraphDatabase(GraphDatabase graph) {
		_graph = graph;
	}

    /**
     * Gets the graph database set on the formatter.
     * 
     * @return (GraphDatabase) The graph database set on the formatter.
     */
	public GraphDatabase getGraphDatabase() {
		return _graph;
	}

	 /**
	     * Gets the value of the specified property from the specified element. If the property
	     * value cannot be read, the unsupported type constant is returned.
	     * 
	     * @param element			(Element) The graph element.
	     * @param propertyName		(String) The property name to get.
	     * @return	(Object) The property value or, if it cannot be read, the unsupported type constant.
	     */
	protected Object getPropertyForElement(Element element, String propertyName) {
		Object value; 
		
		try {
			// A null property value is passed through unchanged. Only InvalidOperationException is
			// replaced.
			value = element.getProperty(propertyName);		
		} catch (InvalidOperationException ioe) {
			// Callers receive this text in place of the value and write it out as an ordinary
			// string.
			value = UNSUPPORTED_TYPE;
		}
		
		return value;
	}
	
	/**
	 * Formats the result path into an output stream for the
	 * implementing class.
	 * 
	 * @param path	(Path) The navigated path.
	 * @throws Exception Thrown if implementing class detects an error while formatting the result path.
	 */
	public abstract void formatResultPath(Path path) throws Exception;
	
	/**
	 * Any special actions to be taken when the navigation is finished.
	 */
	public void handleFinish() {
	  // By default do nothing.
	}
	
	/**
	 * Only write(int) is overridden. OutputStream's bulk writes call it once per byte, so they are
	 * discarded as well.
	 */
	private class NullOutputStream extends OutputStream {
		/**
		 * @see java.io.OutputStream#write(int)
		 */
		@Override
		public void write(int b) throws IOException {
		  // do nothing by design
		}
		
	}
}
