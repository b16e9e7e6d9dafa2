package com.solnevia.transformation.impl.graphml;

import com.solnevia.Edge;
import com.solnevia.EdgeHandle;
import com.solnevia.EdgeKind;
import com.solnevia.GraphDatabase;
import com.solnevia.Vertex;
import com.solnevia.impl.schema.ElementType;
import com.solnevia.impl.schema.SchemaUtilities;
import com.solnevia.navigation.Hop;
import com.solnevia.navigation.Path;
import com.solnevia.plugins.Parameter;
import com.solnevia.transformation.FormatResultHandler;
import com.solnevia.transformation.impl.UndefinedOutputStreamException;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The GraphMLFormatter converts a path to the GraphML format and writes it
 * out to the output stream (file).<br><br>
 * 
 * Important Notes on the initial implementation of GraphML:<br>
 * <ul>
 * <li> Properties must be instantiated for an element for it to be included
 * in the output.</li>
 * <li> All properties must have the same type for all elements that they are
 * instantiated on. For example, a property called name can be <em>only</em> of 
 * type String for all elements that use the name property. <em>Warning: </em>
 * There is no run-time error or indicator.</li>
 * <li> A given property can be on both vertices and edges.</li>
 * </ul>
 *
 */
public class GraphMLFormatter extends FormatResultHandler {

	/**
	 * The title that will become the graph id in
	 * the GraphML output.
	 */
	@Parameter(required=true)
	public String title = "G";

  /**
   * Setting ignoreUnsupportedTypes to true will eliminate attributes from the output that have
   * unsupported types and just generate a warning.
   */
  @Parameter(required=true)
	public boolean ignoreUnsupportedTypes = false;

	/**
	 * Header and key maps are built once per instance, on the first formatted path. handleFinish
	 * never resets this flag.
	 */
	private boolean headerWritten = false;
	private XMLStreamWriter writer;
	private Logger log;
	/**
	 * Ids of written vertices and edges share one list. Each contains check is a linear scan, so
	 * cost grows with output size.
	 */
	private List<Long> seenIds;
	private HashMap<String, String> edgeKeyMap;
	private HashMap<String, String> vertexKeyMap;
	
	/**
	 * Constructor using the defaults.
	 * Title will default to "G".
	 */
	public GraphMLFormatter() {
		super();
		log = LoggerFactory.getLogger(GraphMLFormatter.class);
		seenIds = new ArrayList<Long>();
	}
	
	/**
	 * Constructor using the given output stream and title.
	 * 
	 * @param stream	(OutputStream) The path output stream.
	 * @param title	(String) The graph id in the GraphML output.
	 */
	public GraphMLFormatter(OutputStream stream, String title) {
		this();
		setOutputStream(stream);
		this.title = title;
	}
	
	/**
	 * Formats the result path into the GraphML format and
	 * writes out to the output stream (File).
	 * 
	 * @see com.solnevia.transformation.FormatResultHandler#formatResultPath(Path)
	 */
	@Override
	public void formatResultPath(Path path) throws Exception {
		Hop hop;
		Vertex vertex;
		EdgeHandle edgeHandle;
		long vertexId, nextVertexId, edgeId;

		try {
			
			// Reached only after setOutputStream(null), since the default stream is never null.
			if (getOutputStream() == null) {
				throw UndefinedOutputStreamException.STREAM_NOT_SET();
			}
			
			/***************************
			 * Write Beginning Elements
			 **************************/
			if (headerWritten == false) {
				
				//Build Edge Key Map
				edgeKeyMap = new HashMap<String, String>(); 
				// Keys come from every edge type in the schema, not just types on the path. Maps
				// are keyed by property name alone, so when two types share a name the type read
				// last wins.
				for (ElementType type : SchemaUtilities.getEdgeTypes()) {
					for (String propertyKey : SchemaUtilities.getPropertyNamesForType(type.getTypeId())) {
						try {
							String typeOfProperty = SchemaUtilities.getTypeOfProperty(propertyKey, type.getTypeId());
							typeOfProperty = getDefaultType(typeOfProperty);
							edgeKeyMap.put(propertyKey, typeOfProperty);												
						} catch (TypeNotSupportedException tnse) {
							// When ignored, the property gets no key and its data is never
							// written, because the print methods check containsKey.
							if (ignoreUnsupportedTypes) {
								log.warn(tnse.getMessage());
							} else {
								// Propagates out of formatResultPath to the caller. Under
								// FormatterBridge this stops navigation.
								throw tnse;
							}
						}
					}
				}
				
				//Build Vertex Key Map
				vertexKeyMap = new HashMap<String, String>();
				for (ElementType type : SchemaUtilities.getVertexTypes()) {
					for (String propertyKey : SchemaUtilities.getPropertyNamesForType(type.getTypeId())) {
						try {
							String typeOfProperty = SchemaUtilities.getTypeOfProperty(propertyKey, type.getTypeId());
							typeOfProperty = getDefaultType(typeOfProperty);
							vertexKeyMap.put(propertyKey, typeOfProperty);												
						} catch (TypeNotSupportedException tnse) {
							if (ignoreUnsupportedTypes) {
								log.warn(tnse.getMessage());
							} else {
								throw tnse;
							}
						}
					}
				}
				
				// The writer is bound to the stream current at the first call. A later
				// setOutputStream does not redirect output.
				writer = XMLOutputFactory.newInstance().createXMLStreamWriter(getOutputStream());
				headerWritten = true;
				writer.writeStartDocument();
				writer.writeStartElement("graphml");
				writer.writeAttribute("xmlns", "http://graphml.graphdrawing.org/xmlns");
				
				//Output Edge Key Elements
				for (String key : edgeKeyMap.keySet()) {
					writer.writeStartElement("key");
					// The property name serves as both key id and attr.name. Data elements refer
					// to it by that name.
					writer.writeAttribute("id", key);
					writer.writeAttribute("for", vertexKeyMap.containsKey(key) ? "all" : "edge");
					writer.writeAttribute("attr.name", key);
					writer.writeAttribute("attr.type", edgeKeyMap.get(key));
					writer.writeEndElement();
				}
				
				//Output Vertex Key Elements
				for (String key : vertexKeyMap.keySet()) {
					if (edgeKeyMap.containsKey(key)) {
						continue;
					}
					writer.writeStartElement("key");
					writer.writeAttribute("id", key);
					writer.writeAttribute("for", "node");
					writer.writeAttribute("attr.name", key);
					writer.writeAttribute("attr.type", vertexKeyMap.get(key));
					writer.writeEndElement();
				}
				
				//Start writing the graph id and the type of graph and wrap up the beginning elements
				writer.writeStartElement("graph");
				writer.writeAttribute("id", title);
				// Edges without an explicit directed attribute take this default.
				writer.writeAttribute("edgedefault", "undirected");	
			}
			
			/*********************
			 * Write Graph Data
			 *********************/
			vertex = path.get(0).getVertex();
			vertexId = vertex.getId();
			if (seenIds.contains(vertexId) == false) {
				printOutVertex(vertex, vertexId);
			}
				
			// Hops without an edge are skipped. The start vertex was handled above.
			for(Iterator<Hop> iter = path.iterator(); iter.hasNext(); ) {
				hop = iter.next();
				if (hop.hasEdge()) {
					//Check if there is a next vertex to be written out.
					vertex = hop.getVertex();
					nextVertexId = vertex.getId();
					if (seenIds.contains(nextVertexId) == false) {
						// Each hop's vertex is written before the edge that reaches it.
						printOutVertex(vertex, nextVertexId);
					}
						
					 //Print out Edge
					edgeHandle = hop.getEdgeHandle();
					edgeId = edgeHandle.getId();
					if (seenIds.contains(edgeId) == false) {
						printOutEdge(edgeHandle, edgeId);
					}
				}
			} // for iter

			//Flush out stream
			writer.flush();
		} catch (UndefinedOutputStreamException uose){
			log.debug("Unable to format result path due undefined output stream.");
			throw uose;
		} catch (TypeNotSupportedException tnse) {
			log.debug("Unable to format result path due unsupported type.");
			throw tnse;
		} catch (Exception e) {
			// Any other failure is logged and swallowed. The path may be partly written, and
			// navigation continues.
			log.error("Unable to output graphml format result path due to exception.", e);
		}
	}	
	
	
	/**
	 * Prints out the vertex and all of its properties
	 * and adds the id to the seen list so that it is not
	 * written out a second time.
	 * 
	 * @param vertex 	(Vertex) The vertex.
	 * @param vertexId 	(long) The vertex id.
	 * @throws Exception	Thrown if exception occurs while printing the vertex.
	 */
	private void printOutVertex(Vertex vertex, long vertexId) throws Exception {
		// The id is recorded before writing, so a failure partway through still marks it as seen.
		seenIds.add(vertexId);

	 	//Print out Vertex
		writer.writeStartElement("node");
		writer.writeAttribute("id", "" + vertexId);
		
	 	//Print out Vertex Attributes
			for (String key : vertex.getPropertyNames()) {
				// Only properties that received a key from the schema are written.
				if (vertexKeyMap.containsKey(key)) {
					writer.writeStartElement("data");
					writer.writeAttribute("key", key);
	
					Object value = getPropertyForElement(vertex, key);
					// A null value yields an empty data element. UNSUPPORTED_TYPE is written as
					// its text.
					if (value != null) {
							writer.writeCharacters(value + "");
					}
	
					writer.writeEndElement();
				}	
			}
		
		writer.writeEndElement();
	}
	
	/**
	 * Gets the simple name of a type, without its package.
	 * 
	 * @param db	(GraphDatabase) The database.
	 * @param typeId	(long) The type id.
	 * @return	(String) The type name label.
	 */
	private String getTypeNameLabel(GraphDatabase db, long typeId) {
		String label;
		
		label = db.getTypeName(typeId);
		// Keeps the part after the last dot, e.g. "a.b.Friend" becomes "Friend". Names without a
		// dot are returned whole.
		if (label.indexOf(".") >= 0) {
			label = label.substring(label.lastIndexOf(".") + 1); 
		}
		
		return label;
	}
	
	/**
	 * Prints out the edge and all of its properties
	 * and adds the id to the seen list so that it is not
	 * written out a second time.
	 * 
 	 * Incoming and outgoing edges are marked as directed; other edges
 	 * are left undirected.
	 * 
	 * @param currentEdge	(EdgeHandle) The current edge handle.
	 * @param edgeId	(long) The edge id.
	 * @throws Exception	Thrown if exception occurs while printing edge.
	 */
	private void printOutEdge(EdgeHandle currentEdge, long edgeId) throws Exception {
		seenIds.add(edgeId);
				
		Edge edge = currentEdge.getEdge();

		//Print out Edge
		writer.writeStartElement("edge");
		
		writer.writeAttribute("id", "" + edgeId);
		// Source and target are swapped so the edge is written in traversal order, from the edge's
		// target to its origin.
		if (currentEdge.getKind() == EdgeKind.INCOMING) {
			writer.writeAttribute("source", "" + edge.getTarget().getId());
			writer.writeAttribute("target", "" + edge.getOrigin().getId());
			writer.writeAttribute("directed", "true");
		} else {
			writer.writeAttribute("source", "" + edge.getOrigin().getId());
			writer.writeAttribute("target", "" + edge.getTarget().getId());
			// Edges of other kinds get no directed attribute and fall back to the graph's
			// undirected default.
			if (currentEdge.getKind() == EdgeKind.OUTGOING) {
				writer.writeAttribute("directed", "true");
			}
		}
		
		// Requires setGraphDatabase beforehand. Otherwise the failure is caught and only logged by
		// formatResultPath.
		writer.writeAttribute("label", getTypeNameLabel(getGraphDatabase(), edge.getTypeId()));		
		//Print out edge Attributes
		for (String key : edge.getPropertyNames()) {
			if (edgeKeyMap.containsKey(key)) {
				writer.writeStartElement("data");
				writer.writeAttribute("key", key);
				
				Object value = getPropertyForElement(edge, key);
				if (value != null) {
						writer.writeCharacters(value + "");
				}
				
				writer.writeEndElement();
			}	
		}
		
		writer.writeEndElement();
	}
	
	/**
	 * Gets the equivalent of the java type in GraphML for usage in the
	 * key element.
	 * 
	 * @param type	(in) The java property type.
	 * @return (String) The type in GraphML.
	 * @throws TypeNotSupportedException Thrown when the property value type is no supported.
	 */
	private String getDefaultType(String type) throws TypeNotSupportedException  {
		String output = "";
		
		try {
			if (type == null) {
				throw new TypeNotSupportedException("Values of the type (null) are not supported. Only primitive " +
						"property types are supported.");
			}
			// Any lookup failure, such as an unknown class name, ends in
			// TypeNotSupportedException.
			Class tempClass = Class.forName(type);
			
			if (tempClass.equals(String.class)) {
				output = "string";
			} else if (tempClass.equals(Integer.class) || tempClass.equals(int.class)) {
				output = "int";
			} else if (tempClass.equals(Float.class) || tempClass.equals(float.class)) {
				output = "float";
			} else if (tempClass.equals(Double.class) || tempClass.equals(double.class)) {
				output = "double";
			} else if (tempClass.equals(Long.class) || tempClass.equals(long.class)) {
				output = "long";
			} else if (tempClass.equals(Boolean.class) || tempClass.equals(boolean.class)) {
				output = "boolean";
			} else {
				throw new TypeNotSupportedException("Values of the type (" + type + ") are not supported. Only " +
						"primitive property types are supported.");
			}
		} catch (Exception exc) {
			// This also catches the exceptions thrown above, so every unsupported type arrives
			// wrapped in a second TypeNotSupportedException.
			throw new TypeNotSupportedException("Values of the type (" + type + ") are not supported. Only " +
					"primitive property types are supported.", exc);
		}
		
		return output;
	}

	/**
	 * Overriding handleFinish to close the writer and clear the seen ids
	 * and the property key maps.
	 * 
	 * @see com.solnevia.transformation.FormatResultHandler#handleFinish()
	 */
	@Override
	public void handleFinish() {
		
		try {
			if (seenIds != null) {
				seenIds.clear();
			}
			
			if (writer != null) {
				// Closes the graph and graphml elements left open since the header.
				// XMLStreamWriter.close does not close the underlying stream.
				writer.writeEndDocument();
				writer.close();
			}		
			
			if (vertexKeyMap != null) {
				vertexKeyMap.clear();
			}
			
			if (edgeKeyMap != null) {
				edgeKeyMap.clear();
			}
		} catch (Exception e) {
			// Failures are logged only, so cleanup steps after a failing one are skipped.
			log.error("Exception thrown while handling clear and close.", e);
		}
	}
	
 	//This is a helper class intended to only be used within this class
	class TypeNotSupportedException extends Exception {	
		private static final long serialVersionUID = 4632684256704984043L;

		public TypeNotSupportedException(String error) {
			 super(error);
		 }
		
		public TypeNotSupportedException(String error, Exception e) {
			 super(error, e);
		}
	 }
}
