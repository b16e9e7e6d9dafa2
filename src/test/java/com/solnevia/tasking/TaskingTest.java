/*
 * Checks graph.represent inside transactions the test opens itself. A vertex representation names
 * a Person by its name and gives age on creation; an edge representation names a Knows or Named
 * edge; a triple joins two represented vertices by one edge. Each test keeps the graph it creates
 * in the graph field. closeGraph then closes it, revokes the test licence and deletes the
 * temporary folders. Results are read in a later READ transaction, and the last test expects
 * submitTask of a Birthday to fail without pipelining.
 */
package com.solnevia.tasking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.objy.pm.TestLicence;
import com.solnevia.AccessMode;
import com.solnevia.Edge;
import com.solnevia.EdgeKind;
import com.solnevia.GraphDatabase;
import com.solnevia.InvalidOperationException;
import com.solnevia.TaskManager;
import com.solnevia.Transaction;
import com.solnevia.Vertex;
import com.solnevia.VertexHandle;
import com.solnevia.test.Graphs;
import com.solnevia.test.Knows;
import com.solnevia.test.Person;

/**
 * Represented vertices and edges, in the user's own transaction (no pipelining).
 */
public class TaskingTest {

    /**
     * Holds the graph a test created so closeGraph can close it; stays null if creation throws
     * before the assignment.
     */
    private GraphDatabase graph;

    @After
    public void closeGraph() {
        if (graph != null)
            graph.close();
        // Revoked and deleted only after close, since the graph's files sit in the temporary
        // folders that deleteAll removes.
        TestLicence.revoke();
        Graphs.deleteAll();
    }

    static VertexRepresentation person(String name, int age) {
        // The vertex is identified by class Person and its name field, so two calls with "ann"
        // name the same vertex; age is passed through setValueOnCreate.
        return new VertexRepresentation(new RepresentVertexId(Person.class, "name", name)).setValueOnCreate("age", age);
    }

    static EdgeRepresentation knows(int since) {
        // The identity gives only the class, OUTGOING and (short) 0, no key field; since is passed
        // through setValueOnCreate, and eachRepresentedEdgeIsMadeOrUpdatedOnce chains
        // addToValueOnUpdate on top.
        return new EdgeRepresentation(new RepresentEdgeId(Knows.class, EdgeKind.OUTGOING, (short) 0)).setValueOnCreate("since", since);
    }

    /**
     * Lists every Person as name:age, sorted so assertions do not depend on iteration order;
     * callers run it inside a transaction.
     */
    static List<String> people(GraphDatabase graph) {
        List<String> names = new ArrayList<String>();
        for (Vertex v : graph.getVertices(Person.class.getName()))
            names.add(((Person) v).name + ":" + ((Person) v).age);
        Collections.sort(names);
        return names;
    }

    @Test
    public void representTwiceMakesOneVertex() throws Exception {
        graph = new Graphs("represent").create();
        // Two separate READ_WRITE transactions represent the same person, and the check expects
        // exactly one ann:30.
        for (int i = 0; i < 2; i++) {
            Transaction tx = graph.beginTransaction(AccessMode.READ_WRITE);
            graph.represent(person("ann", 30));
            tx.commit();
        }
        Transaction tx = graph.beginTransaction(AccessMode.READ);
        assertEquals(java.util.Arrays.asList("ann:30"), people(graph));
        tx.commit();
    }

    @Test
    public void representJoinsTwoVerticesByOneEdge() throws Exception {
        graph = new Graphs("triple").create();
        Transaction tx = graph.beginTransaction(AccessMode.READ_WRITE);
        graph.represent(person("ann", 30));
        graph.represent(person("bob", 40));
        tx.commit();
        tx = graph.beginTransaction(AccessMode.READ_WRITE);
        // Both people already exist from the first transaction; the triple represents them again
        // with an edge between them.
        graph.represent(person("ann", 30), knows(2001), person("bob", 40));
        tx.commit();

        tx = graph.beginTransaction(AccessMode.READ);
        // Still two people, so the triple found ann and bob instead of adding copies.
        assertEquals(java.util.Arrays.asList("ann:30", "bob:40"), people(graph));
        List<Edge> edges = new ArrayList<Edge>();
        for (Edge e : graph.getEdges(Knows.class.getName()))
            edges.add(e);
        assertEquals(1, edges.size());
        assertEquals(2001, ((Knows) edges.get(0)).since);
        Vertex ann = null;
        for (Vertex v : graph.getVertices(Person.class.getName()))
            if (((Person) v).name.equals("ann"))
                ann = v;
        List<String> neighbours = new ArrayList<String>();
        // ann's neighbours must be bob alone, reached through the single Knows edge.
        for (VertexHandle h : ann.getNeighbors())
            neighbours.add(((Person) h.getVertex()).name);
        assertEquals(java.util.Arrays.asList("bob"), neighbours);
        tx.commit();
    }

    @Test
    public void eachRepresentedEdgeIsMadeOrUpdatedOnce() throws Exception {
        graph = new Graphs("twice").create();
        Transaction tx = graph.beginTransaction(AccessMode.READ_WRITE);
        // The same pair twice in one transaction: the first call creates the edge with since 2001,
        // the second finds it and adds 1, giving 2002.
        for (int i = 0; i < 2; i++)
            graph.represent(person("ann", 30), knows(2001).addToValueOnUpdate("since", 1), person("bob", 40));
        // two tails to one head make two edges
        graph.represent(person("cy", 50), knows(2010), person("bob", 40));
        tx.commit();
        tx = graph.beginTransaction(AccessMode.READ);
        List<Integer> since = new ArrayList<Integer>();
        for (Edge e : graph.getEdges(Knows.class.getName()))
            since.add(((Knows) e).since);
        Collections.sort(since);
        // Sorted: 2002 for ann to bob and 2010 for cy to bob; a third value would mean the second
        // ann call made a new edge.
        assertEquals(java.util.Arrays.asList(2002, 2010), since);
        tx.commit();
    }

    /** An edge with a string key. */
    public static class Named extends com.solnevia.BaseEdge {
        /**
         * Key field of the edge identity used in anEdgeKeyWithAQuoteOrABackslashIsFoundAgain.
         */
        public String label;
    }

    @Test
    public void anEdgeKeyWithAQuoteOrABackslashIsFoundAgain() throws Exception {
        graph = new Graphs("quoted").create();
        // The second pass represents the same two labelled edges again; the check expects only two
        // Named edges, so each key, quote and backslash included, must be matched rather than
        // added.
        for (int i = 0; i < 2; i++) {
            Transaction tx = graph.beginTransaction(AccessMode.READ_WRITE);
            for (String label : new String[] { "O'Brien", "C:\\temp" })
                graph.represent(person("ann", 30), new EdgeRepresentation(
                        new RepresentEdgeId(Named.class, "label", label, EdgeKind.OUTGOING, (short) 0)), person("bob", 40));
            tx.commit();
        }
        Transaction tx = graph.beginTransaction(AccessMode.READ);
        List<String> found = new ArrayList<String>();
        for (Edge e : graph.getEdges(Named.class.getName()))
            found.add(((Named) e).label);
        Collections.sort(found);
        // Sorted order puts C:\temp before O'Brien because 'C' sorts before 'O'.
        assertEquals(java.util.Arrays.asList("C:\\temp", "O'Brien"), found);
        tx.commit();
    }

    @Test
    public void rolledBackRepresentationIsDropped() throws Exception {
        graph = new Graphs("rollback").create();
        Transaction tx = graph.beginTransaction(AccessMode.READ_WRITE);
        graph.represent(person("ghost", 1));
        // ghost is represented and then rolled back; the later check expects only narvik:2, so
        // nothing of it reaches the next transaction.
        tx.rollback();
        tx = graph.beginTransaction(AccessMode.READ_WRITE);
        graph.represent(person("narvik", 2));
        tx.commit();
        tx = graph.beginTransaction(AccessMode.READ);
        assertEquals(java.util.Arrays.asList("narvik:2"), people(graph));
        tx.commit();
    }

    @Test
    public void customTasksNeedPipelining() throws Exception {
        graph = new Graphs("custom").create();
        Transaction tx = graph.beginTransaction(AccessMode.READ_WRITE);
        // submitTask must throw InvalidOperationException here, because the graph is created
        // without pipelining settings.
        try {
            graph.submitTask(new Birthday(1));
            // Reached only if no exception was thrown.
            fail("a custom task ran without pipelining");
        } catch (InvalidOperationException expected) {
        } finally {
            // Rolls the transaction back whether the call threw or not.
            tx.rollback();
        }
    }

    /** Adds a year to a person: the custom task of these tests (the agent process loads it from the test class path). */
    public static class Birthday extends TargetTask {
        /**
         * Passes target id 0 with TaskManager.TargetGroup.VERTEX; the test submits through the
         * one-argument constructor.
         */
        public Birthday() {
            super(0, TaskManager.TargetGroup.VERTEX);
        }

        public Birthday(long personId) {
            super(personId, TaskManager.TargetGroup.VERTEX);
        }

        /**
         * Left empty: process reads its target directly by id.
         */
        @Override
        public void preProcess(TargetFinder finder, TaskContext context) {
        }

        @Override
        public void process(TaskContext context) {
            // Loads the target through the task context's graph and casts it to Person; it is
            // marked modified before age is raised, so 30 would become 31.
            Person person = (Person) context.getGraphDatabase().getVertex(getTargetId());
            person.markModified();
            person.age++;
        }
    }
}
