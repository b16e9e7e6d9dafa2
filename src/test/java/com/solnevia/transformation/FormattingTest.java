/*
 * Formats navigation results as JSON and GraphML through FormatterBridge and checks the text.
 * navigateFromAnn builds a three-person chain and keeps the ids of its vertices and edges in
 * fields. It walks the chain breadth first from ann to depth 2 and returns what the formatter
 * wrote, and the JSON and GraphML tests then look those ids up in that text. The last test builds
 * its own graph to check that a property name shared by a vertex type and an edge type gets a
 * single GraphML key.
 */
package com.solnevia.transformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.After;
import org.junit.Test;

import com.objy.pm.TestLicence;
import com.solnevia.AccessMode;
import com.solnevia.EdgeKind;
import com.solnevia.GraphDatabase;
import com.solnevia.Transaction;
import com.solnevia.navigation.Guide;
import com.solnevia.navigation.Navigator;
import com.solnevia.navigation.policies.MaximumPathDepthPolicy;
import com.solnevia.policies.PolicyChain;
import com.solnevia.test.Graphs;
import com.solnevia.test.Knows;
import com.solnevia.test.Person;
import com.solnevia.transformation.impl.graphml.GraphMLFormatter;
import com.solnevia.transformation.impl.json.JSONFormatter;

public class FormattingTest {

    private GraphDatabase graph;
    /**
     * Ids returned by addVertex and addEdge, set by navigateFromAnn; they hold values only after
     * it has run.
     */
    private long ann, bob, cid, annBob, bobCid;

    @After
    public void closeGraph() {
        if (graph != null)
            graph.close();
        TestLicence.revoke();
        Graphs.deleteAll();
    }

    /** ann -knows since 2001-> bob -knows since 2002-> cid; formats the paths from ann. */
    private String navigateFromAnn(FormatResultHandler formatter) throws Exception {
        graph = new Graphs("formatting").create();
        Transaction tx = graph.beginTransaction(AccessMode.READ_WRITE);
        Person a = new Person("ann", 30), b = new Person("bob", 40), c = new Person("cid", 50);
        ann = graph.addVertex(a);
        bob = graph.addVertex(b);
        cid = graph.addVertex(c);
        // Edges run ann to bob and bob to cid, so depth 2 from ann reaches every vertex and edge.
        annBob = graph.addEdge(new Knows(2001), a, b, EdgeKind.OUTGOING, (short) 1);
        bobCid = graph.addEdge(new Knows(2002), b, c, EdgeKind.OUTGOING, (short) 1);
        tx.commit();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Set before navigation so everything the formatter writes lands in out.
        formatter.setOutputStream(out);
        tx = graph.beginTransaction(AccessMode.READ);
        // MaximumPathDepthPolicy(2) limits paths to two edges; the first, third and fourth
        // arguments are left null.
        Navigator navigator = graph.getVertex(ann).navigate(null, Guide.SIMPLE_BREADTH_FIRST, null, null,
                new PolicyChain(new MaximumPathDepthPolicy(2)), new FormatterBridge(formatter));
        navigator.start();
        navigator.close();
        tx.commit();
        return out.toString("UTF-8");
    }

    @Test
    public void navigationResultsAsJson() throws Exception {
        String json = navigateFromAnn(new JSONFormatter());
        Map<String, JSONObject> records = new HashMap<String, JSONObject>();
        // One JSON object per line, keyed by _id; 5 records means ann, bob, cid and both edges,
        // each once.
        for (String line : json.trim().split("\n")) {
            JSONObject record = (JSONObject) JSONValue.parse(line);
            records.put((String) record.get("_id"), record);
        }
        assertEquals(json, 5, records.size());
        // Ids are keys as strings, so the long cid is looked up as "" + cid.
        JSONObject vertex = records.get("" + cid);
        assertEquals("vertex", vertex.get("_type"));
        // Each property is an object with value and type, for example name with value cid and age
        // with type int.
        assertEquals("cid", ((JSONObject) vertex.get("name")).get("value"));
        assertEquals("int", ((JSONObject) vertex.get("age")).get("type"));
        assertEquals(40, ((JSONObject) records.get("" + bob).get("age")).get("value"));
        JSONObject edge = records.get("" + annBob);
        assertEquals("edge", edge.get("_type"));
        // _outV is the tail, ann, and _inV the head, bob, of the first edge.
        assertEquals("" + ann, edge.get("_outV"));
        assertEquals("" + bob, edge.get("_inV"));
        assertEquals(2001, ((JSONObject) edge.get("since")).get("value"));
        assertEquals(2002, ((JSONObject) records.get("" + bobCid).get("since")).get("value"));
    }

    @Test
    public void navigationResultsAsGraphML() throws Exception {
        // No stream at construction, since navigateFromAnn sets it; people becomes the graph id.
        String xml = navigateFromAnn(new GraphMLFormatter(null, "people"));
        // The graph default is undirected, while each edge is written with directed="true".
        assertTrue(xml, xml.contains("<graph id=\"people\" edgedefault=\"undirected\">"));
        assertTrue(xml, xml.contains("<key id=\"since\" for=\"edge\" attr.name=\"since\" attr.type=\"int\">"));
        assertTrue(xml, xml.contains("<node id=\"" + cid + "\">"));
        assertTrue(xml, xml.contains("<data key=\"name\">bob</data>"));
        // An edge element carries its id, source, target and label Knows, with its since data
        // inline.
        assertTrue(xml, xml.contains("<edge id=\"" + annBob + "\" source=\"" + ann + "\" target=\"" + bob
                + "\" directed=\"true\" label=\"Knows\"><data key=\"since\">2001</data></edge>"));
        assertTrue(xml, xml.trim().endsWith("</graph></graphml>"));
    }

    /** An edge type with a property name that a vertex type has too. */
    public static class Named extends com.solnevia.BaseEdge {
        /**
         * Shares the property name name with Person, as a string in both.
         */
        public String name;

        public Named() {
        }

        Named(String name) {
            this.name = name;
        }
    }

    @Test
    public void graphMLGivesAPropertyOfVerticesAndEdgesOneKey() throws Exception {
        graph = new Graphs("formatting").create();
        Transaction tx = graph.beginTransaction(AccessMode.READ_WRITE);
        Person a = new Person("ann", 30), b = new Person("bob", 40);
        graph.addVertex(a);
        graph.addVertex(b);
        graph.addEdge(new Named("friend"), a, b, EdgeKind.OUTGOING, (short) 1);
        tx.commit();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tx = graph.beginTransaction(AccessMode.READ);
        // No policy chain is given; the graph has only the one edge from ann.
        Navigator navigator = a.navigate(null, Guide.SIMPLE_BREADTH_FIRST, null, null, null,
                new FormatterBridge(new GraphMLFormatter(out, "people")));
        navigator.start();
        navigator.close();
        tx.commit();
        String xml = out.toString("UTF-8");
        // Counts occurrences: splitting with limit -1 keeps trailing empty strings, so n
        // occurrences give n+1 parts; the name key must be declared exactly once.
        assertEquals(xml, 1, xml.split("<key id=\"name\"", -1).length - 1);
        // That single key is declared for all, covering both the vertex name and the edge name.
        assertTrue(xml, xml.contains("<key id=\"name\" for=\"all\" attr.name=\"name\" attr.type=\"string\">"));
        assertTrue(xml, xml.contains("<data key=\"name\">friend</data>"));
    }
}
