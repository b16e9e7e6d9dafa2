package com.solnevia.transformation.impl.json;

import com.solnevia.Edge;
import com.solnevia.EdgeHandle;
import com.solnevia.EdgeKind;
import com.solnevia.Vertex;
import com.solnevia.impl.schema.SchemaUtilities;
import com.solnevia.navigation.Hop;
import com.solnevia.navigation.Path;
import com.solnevia.transformation.FormatResultHandler;
import com.solnevia.transformation.impl.UndefinedOutputStreamException;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JSONFormatter converts a path to the JSON format and writes it
 * out to the output stream.
 * <p>
 * The format uses a 'one record per line' approach. For vertices, the format is:
 * <pre>
 * {"_type":"vertex","_id":"16","name":{"type":"string","value":"First"}}
 * {"_type":"vertex","_id":"24","name":{"type":"string","value":"Second"}}
 * </pre>
 * The '_type' is "vertex" and the '_id' field is required. All other fields are application defined.
 * </p>
 * <p>
 * The format for an edge is similar with a few additional fields:
 * <pre>
 * {"_type":"edge","_id":"262160","_weight":"1.0","_outV":"24","_inV":"16","_style":"directed"}
 * {"_type":"edge","_id":"262161","_weight":"1.0","_outV":"16","_inV":"24","_style":"directed"}
 * </pre>
 * There are four required fields - '_type', '_id', '_inV' and '_outV'. For '_type', the value is 
 * "edge". '_outV' and '_inV' represent the source and target vertices of the edge, respectively. Just 
 * before formatting an edge, the direction of the edge from the navigation perspective is used to set the 
 * value in the '_inV' and '_outV' fields. As all the information is passed from the navigation process, JSON
 * can represent navigation. Using the navigation information, the direction of the edge is in the '_style' field.
 * Some combination of '_inV', '_outV' and '_style' and '_type' can be used to reconstruct the graph.
 * </p>
 */
public class JSONFormatter extends FormatResultHandler
{
  /**
   * Created lazily on the first path, bound to the stream current at that time and using the
   * UTF-8 charset.
   */
  private OutputStreamWriter writer = null;
  private Logger log;
  /**
   * Vertex and edge ids share this list, and each lookup scans it linearly.
   */
  private List<Long> seenIds;

  /**
   * Default constructor
   */
  public JSONFormatter()
  {
    super();
    log = LoggerFactory.getLogger(JSONFormatter.class);
    seenIds = new ArrayList<Long>();
  }

  public JSONFormatter(OutputStream out)
  {
    this();
    setOutputStream(out);
  }

  /**
   * Formats the result path into the JSON format and
   * writes out to the output stream.
   * 
   * @see com.solnevia.transformation.FormatResultHandler#formatResultPath(Path)
   */
  @Override
  public void formatResultPath(Path path) throws Exception
  {
    Hop hop;
    Vertex vertex;
    EdgeHandle currentEdge;
    long vertexId;
    long nextVertexId;
    long edgeId;

    try {
      if (getOutputStream() == null)
      {
        // Reached only after setOutputStream(null), since the default stream is never null.
        throw new UndefinedOutputStreamException("Output stream is not defined. You must set the output stream on the format handler to complete the output to JSON format.");
      }

      // Never reset, so later paths, even after handleFinish, append through the same writer.
      if (writer == null)
      {
        writer = new OutputStreamWriter(getOutputStream(), StandardCharsets.UTF_8);
      }

      /*********************
       * Write Graph Data
       *********************/
      vertex = path.get(0).getVertex();
      vertexId = vertex.getId();
      // The start vertex is written separately, so a path with no edges still yields one record.
      if (!seenIds.contains(vertexId))
      {
        printOutVertex(vertex, vertexId);
      }

      //cycle through hops to print out all elements
      for (Iterator<Hop> iter = path.iterator(); iter.hasNext(); )
      {
        hop = iter.next();
        if (hop.hasEdge())
        {
          //Check if there is a next vertex to be written out.
          vertex = hop.getVertex();
          nextVertexId = vertex.getId();
          if (!seenIds.contains(nextVertexId))
          {
            printOutVertex(vertex, nextVertexId);
          }

          //Print out Edge
          currentEdge = hop.getEdgeHandle();
          edgeId = currentEdge.getId();
          if (!seenIds.contains(edgeId))
          {
            printOutEdge(currentEdge, edgeId);
          }
        }
      } // for iter
      // Flushed per path, so each path's records reach the stream once it has been handled.
      writer.flush();
    } catch (UndefinedOutputStreamException uose) {
      log.debug("Unable to format result path due undefined output stream.");
      throw uose;
    } catch (Exception e) {
        // Logged and swallowed, not rethrown. FormatterBridge therefore keeps navigating, and the
        // path may be partly written.
        log.error("Unable to output json format result path due to exception.", e);
    }
  } //formatResultPath

  /**
   * Prints out the vertex and all of its properties
   * and adds the id to the seen list so that it is not
   * written out a second time.
   * 
   * @param vertex  (Vertex) The vertex.
   * @param vertexId  (long) The vertex id.
   * @throws Exception  Thrown if exception occurs while printing the vertex.
   */
  private void printOutVertex(Vertex vertex, long vertexId) throws Exception
  {
    log.debug("Printing out vertex");
    // Marked as seen before writing, so a failure partway through still suppresses a retry.
    seenIds.add(vertexId);

    JSONObject vertexObj = new JSONObject();
    vertexObj.put("_type", "vertex");
    // Ids are written as JSON strings, not numbers.
    vertexObj.put("_id", ""+vertexId);

    //Print out Vertex Attributes
    for (String key : vertex.getPropertyNames())
    {
      JSONObject propObj = new JSONObject();
      Object value = getPropertyForElement(vertex, key);
      // The type follows the runtime value. UNSUPPORTED_TYPE reports "string", while null falls
      // back to the schema lookup.
      propObj.put("type", getDefaultType(value, key, vertex.getTypeId()));
      propObj.put("value", value);
      // JSONObject is a map, so a property named _type or _id replaces the field set above.
      vertexObj.put(key, propObj);
    }

    // One object per line, each terminated by a newline.
    vertexObj.writeJSONString(writer, JSONStyle.NO_COMPRESS);
    writer.write("\n");
  } //printOutVertex

  /**
   * Prints out the edge and all of its properties
   * and adds the id to the seen list so that it is not
   * written out a second time.
   * 
   * @param handle  (EdgeHandle) The current edge handle.
   * @param edgeId  (long) The edge id.
   * @throws Exception  Thrown if exception occurs while printing edge.
   */
  private void printOutEdge(EdgeHandle handle, long edgeId) throws Exception
  {
    log.debug("Printing out edge");
    seenIds.add(edgeId);

    Edge edge = handle.getEdge();

    JSONObject edgeObj = new JSONObject();
    edgeObj.put("_type", "edge");
    edgeObj.put("_id", ""+edgeId);

    // For incoming edges _outV and _inV are swapped, recording the direction of traversal.
    if (handle.getKind() == EdgeKind.INCOMING) 
    {
      edgeObj.put("_weight", ""+handle.getWeight());
      edgeObj.put("_outV", ""+edge.getTarget().getId());
      edgeObj.put("_inV", ""+edge.getOrigin().getId());
      edgeObj.put("_style", "directed");
    } 
    else
    {
      edgeObj.put("_weight", ""+handle.getWeight());
      edgeObj.put("_outV", ""+edge.getOrigin().getId());
      edgeObj.put("_inV", ""+edge.getTarget().getId());
      if (handle.getKind() == EdgeKind.OUTGOING)
      {
        edgeObj.put("_style", "directed");
      } 
      else
      {
        // Edges that are neither incoming nor outgoing are marked undirected.
        edgeObj.put("_style", "undirected");
      }
    }

    //print out the edge properties
    for (String key : edge.getPropertyNames())
    {
      JSONObject propObj = new JSONObject();
      Object value = getPropertyForElement(edge, key);
      propObj.put("type", getDefaultType(value, key, edge.getTypeId()));
      propObj.put("value", value);
      edgeObj.put(key, propObj);
    }

    edgeObj.writeJSONString(writer, JSONStyle.NO_COMPRESS);
    writer.write("\n");
  } //printOutEdge

  /**
   * Gets the equivalent of the java type in JSON for usage in the
   * key element.
   * 
   * @return (String) The type in JSON.
   */
  private String getDefaultType(Object value, String key, long typeId) throws Exception
  {
    String idTypeString = "";
    // Types other than these six, and null, report whatever SchemaUtilities gives for the
    // property.
    if (value instanceof String) 
    {
          idTypeString = "string";
    } 
    else if (value instanceof Integer) 
    {
        idTypeString = "int";
    } 
    else if (value instanceof Float)
    {
        idTypeString = "float";
    } 
    else if (value instanceof Double) 
    {
        idTypeString = "double";
    } 
    else if (value instanceof Long) 
    {
        idTypeString = "long";
    } 
    else if (value instanceof Boolean) 
    {
        idTypeString = "boolean";
    }
    else
    {
        idTypeString = SchemaUtilities.getTypeOfProperty(key, typeId);
    }

    return idTypeString;
  }

  @Override
  public void handleFinish()
  {
    // Only seen ids are cleared. The writer and stream stay open, so later paths write to the same
    // output and may repeat elements.
    log.debug("Finish Writing."); //the stream remains open for further writing
    if (seenIds != null)
    {
      seenIds.clear();
    }
  }
}
