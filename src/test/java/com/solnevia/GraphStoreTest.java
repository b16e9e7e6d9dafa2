/*
 * Covers the life of a graph and its licensing: create, open, close and delete, clean-up after a
 * create that fails, refusal of close inside a transaction, licence and element-count checks on
 * open, transactions, user vertex classes, named vertices, and policy chains and views stored with
 * the graph. Each test keeps its open graph in the graph field so that closeGraph() can close it
 * before it revokes the licence and deletes the graphs. Tests that close the graph themselves set
 * the field to null. assertOpenIsOverTheLimit grants a licence for fewer elements than the graph
 * holds and expects open to fail with a message containing "limit".
 */
package com.solnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.objy.pm.TestLicence;
import com.solnevia.navigation.GraphView;
import com.solnevia.navigation.policies.MaximumPathDepthPolicy;
import com.solnevia.policies.PolicyChain;
import com.solnevia.test.Graphs;
import com.solnevia.test.Person;

public class GraphStoreTest {

    private GraphDatabase graph;

    @After
    public void closeGraph() {
        if (graph != null)
            graph.close();
        TestLicence.revoke();
        Graphs.deleteAll();
    }

    private static List<String> names(Iterable<Vertex> vertices) {
        List<String> names = new ArrayList<String>();
        // Every vertex is cast to Person, so this helper only suits graphs of Person vertices.
        for (Vertex v : vertices)
            names.add(((Person) v).name);
        java.util.Collections.sort(names);
        return names;
    }

    /** Opening the graph behind a licence for fewer elements than it holds is refused. */
    private void assertOpenIsOverTheLimit(Graphs g, long nodes) throws Exception {
        TestLicence.grant(nodes);
        try {
            // If open wrongly succeeds, the graph is kept in the field so that closeGraph() closes
            // it after fail().
            graph = GraphFactory.open(g.name, g.properties.getPath());
            fail("the element count was not limited");
        } catch (StorageException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("limit"));
        }
    }

    @Test
    public void createOpenCloseDelete() throws Exception {
        Graphs g = new Graphs("life");
        graph = g.create();
        assertTrue(new File(g.bootFile()).isFile());
        graph.close();
        // Cleared so that closeGraph() does not close this graph a second time.
        graph = null;
        GraphFactory.delete(g.name, g.properties.getPath());
        // Delete removes the boot file, and opening the same name afterwards must fail with a
        // ConfigurationException.
        assertFalse(new File(g.bootFile()).exists());
        try {
            g.open();
            fail("opened a deleted graph");
        } catch (ConfigurationException expected) {
        }
    }

    @Test
    public void failedCreateDeletesItsFederation() throws Exception {
        // The Lucene instance points to a folder that does not exist, which makes create fail.
        Graphs g = new Graphs("failed", "IG.Indexing.Lucene.Instances=main", "IG.Indexing.Lucene.main.Path=/no/such/folder");
        try {
            g.create();
            fail("created a graph whose Lucene folder is missing");
        } catch (ConfigurationException expected) {
            // The message must come from the create's own failure, not from the "deletefd" step
            // that removes the half-made federation.
            assertFalse(expected.getMessage(), expected.getMessage().contains("deletefd"));
        }
        assertFalse(new File(g.bootFile()).exists());
        // Neither the boot file nor the "name.fdb" file of the failed graph may remain.
        assertFalse(new File(g.dir, g.name + ".fdb").exists());
        try {
            // A placement model path that is not a file; PlacementTools.loadUserModel answers such
            // a path with a ConfigurationException.
            new Graphs("badmodel", "IG.Placement.PmdFilePath=/no/such/model.pmd").create();
            fail("created a graph whose placement model is missing");
        } catch (ConfigurationException expected) {
        }
        // the failed create left no connection open
        graph = new Graphs("next").create();
    }

    @Test
    public void closeInATransactionIsRefusedAndTheGraphGoesOn() throws Exception {
        Graphs g = new Graphs("busy");
        graph = g.create();
        Transaction tx = graph.beginTransaction(AccessMode.READ_WRITE);
        try {
            // Close inside an active transaction throws InvalidOperationException, and the graph
            // and transaction stay usable, as the add and commit below show.
            graph.close();
            fail("closed in a transaction");
        } catch (InvalidOperationException expected) {
        }
        graph.addVertex(new Person("ann", 30));
        tx.commit();
        tx = graph.beginTransaction(AccessMode.READ_WRITE);
        graph.addVertex(new Person("bob", 40));
        tx.commit();
        graph.close();
        // The graph now holds ann and bob, two elements, so a licence for 1 must refuse the open.
        assertOpenIsOverTheLimit(g, 1);
    }

    @Test
    public void licenceIsRequired() throws Exception {
        Graphs g = new Graphs("unlicensed");
        g.create().close();
        // With the licence values cleared, open must fail with a StorageException whose message
        // mentions "licence".
        TestLicence.revoke();
        try {
            GraphFactory.open(g.name, g.properties.getPath());
            fail("no licence error");
        } catch (StorageException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("licence"));
        }
    }

    @Test
    public void transactions() throws Exception {
        graph = new Graphs("tx").create();
        Transaction tx = graph.beginTransaction(AccessMode.READ_WRITE);
        long kept = graph.addVertex(new Person("kept", 1));
        // A checkpoint keeps the transaction open, so beginning a second transaction while it is
        // active must throw StorageException.
        tx.checkpoint();
        try {
            graph.beginTransaction(AccessMode.READ);
            fail("nested transaction");
        } catch (StorageException expected) {
        }
        tx.commit();

        tx = graph.beginTransaction(AccessMode.READ_WRITE);
        long dropped = graph.addVertex(new Person("dropped", 2));
        // Rollback discards dropped, so the read below gets null for its id while kept is still
        // found.
        tx.rollback();

        tx = graph.beginTransaction(AccessMode.READ);
        assertEquals(AccessMode.READ, tx.getAccessMode());
        assertNotNull(graph.getVertex(kept));
        assertNull(graph.getVertex(dropped));
        // Upgrade turns the READ transaction into READ_WRITE in place, which lets the field change
        // below be committed.
        tx.upgrade();
        assertEquals(AccessMode.READ_WRITE, tx.getAccessMode());
        ((Person) graph.getVertex(kept)).age = 5;
        tx.commit();
    }

    @Test
    public void verticesOfUserClasses() throws Exception {
        graph = new Graphs("vertices").create();
        Transaction tx = graph.beginTransaction(AccessMode.READ_WRITE);
        long ann = graph.addVertex(new Person("ann", 30));
        long bob = graph.addVertex(new Person("bob", 40));
        tx.commit();

        tx = graph.beginTransaction(AccessMode.READ_WRITE);
        Person read = (Person) graph.getVertex(ann);
        assertEquals(30, read.age);
        // getProperty reads the stored Person's name field by its name.
        assertEquals("ann", read.getProperty("name"));
        assertEquals(ann, read.getId());
        assertEquals(java.util.Arrays.asList("ann", "bob"), names(graph.getVertices(Person.class.getName())));
        // Mapping the class name to a type id and back must agree with the type id stored on the
        // vertex.
        long typeId = graph.getTypeId(Person.class.getName());
        assertEquals(typeId, read.getTypeId());
        assertEquals(Person.class.getName(), graph.getTypeName(typeId));
        // The removal shows in the next transaction, where only ann is listed.
        graph.removeVertexById(bob);
        tx.commit();

        tx = graph.beginTransaction(AccessMode.READ);
        assertEquals(java.util.Arrays.asList("ann"), names(graph.getVertices(Person.class.getName())));
        tx.commit();
    }

    @Test
    public void namedVertices() throws Exception {
        graph = new Graphs("names").create();
        Transaction tx = graph.beginTransaction(AccessMode.READ_WRITE);
        Person ann = new Person("ann", 30);
        graph.addVertex(ann);
        graph.nameVertex("boss", ann);
        tx.commit();

        tx = graph.beginTransaction(AccessMode.READ_WRITE);
        // Named in one transaction and found by that name in the next; unnameVertex then leaves no
        // keys at all.
        assertEquals("ann", ((Person) graph.getNamedVertex("boss")).name);
        assertEquals(java.util.Arrays.asList("boss"), new ArrayList<String>(graph.getNamedVertexKeys()));
        graph.unnameVertex("boss");
        assertTrue(graph.getNamedVertexKeys().isEmpty());
        tx.commit();
    }

    @Test
    public void storedPolicyChainsAndViews() throws Exception {
        Graphs g = new Graphs("stored");
        graph = g.create();
        Transaction tx = graph.beginTransaction(AccessMode.READ_WRITE);
        // The chain and the view are stored under names, committed, and read back after the graph
        // is closed and opened again.
        graph.addPolicyChain("shallow", new PolicyChain(new MaximumPathDepthPolicy(2)));
        graph.addVertex(new Person("ann", 30));
        GraphView view = graph.createGraphView();
        view.excludeClass(Person.class);
        graph.addGraphView("noPeople", view);
        tx.commit();
        graph.close();

        graph = g.open();
        tx = graph.beginTransaction(AccessMode.READ);
        assertEquals(2, graph.getPolicyChain("shallow").getPolicy(MaximumPathDepthPolicy.class).getMaximumDepth());
        // The view holds exactly one operation, the excludeClass of Person.
        assertEquals(1, graph.getGraphView("noPeople").getOperations().length);
        assertTrue(java.util.Arrays.asList(graph.getGraphViewNames()).contains("noPeople"));
        tx.commit();
    }

    @Test
    public void elementCountIsLicensed() throws Exception {
        Graphs g = new Graphs("counted");
        graph = g.create();
        // Three vertices, each added and committed in a transaction of its own.
        for (int i = 0; i < 3; i++) {
            Transaction tx = graph.beginTransaction(AccessMode.READ_WRITE);
            graph.addVertex(new Person("p" + i, i));
            tx.commit();
        }
        graph.close();
        graph = null;
        TestLicence.grant(3);
        // A licence for exactly 3 elements opens the graph of 3 vertices; a licence for 2 does
        // not.
        GraphFactory.open(g.name, g.properties.getPath()).close();
        assertOpenIsOverTheLimit(g, 2);
    }
}
