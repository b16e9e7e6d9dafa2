/*
 * Checks how edges are stored, counted, removed and filtered on a small graph that build() makes
 * before each test: ann and bob as Person vertices, acme as a Company, and four edges of three
 * kinds between them. build() commits that graph and leaves a read-write transaction open, and
 * every test runs in it. close() commits that transaction, closes the graph, revokes the test
 * licence and deletes the graphs. The helpers turn handles into sorted names or ids, so the
 * assertions do not depend on the order in which the graph returns them.
 */
package com.solnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.objy.pm.TestLicence;
import com.solnevia.navigation.Hop;
import com.solnevia.policies.PolicyChain;
import com.solnevia.policies.PreloadCacheForHandlesPolicy;
import com.solnevia.test.Graphs;
import com.solnevia.test.Company;
import com.solnevia.test.Knows;
import com.solnevia.test.Likes;
import com.solnevia.test.Person;

public class EdgeTest {

    private GraphDatabase graph;
    private Transaction tx;
    /**
     * Ids of the three vertices and four edges made in build(); knowsBack runs from bob to ann,
     * and bobLikes from bob to acme.
     */
    private long ann, bob, acme, knows, likes, knowsBack, bobLikes;

    @Before
    public void build() throws Exception {
        graph = new Graphs("edges").create();
        tx = graph.beginTransaction(AccessMode.READ_WRITE);
        Person a = new Person("ann", 30);
        Person b = new Person("bob", 40);
        Company c = new Company("acme");
        ann = graph.addVertex(a);
        bob = graph.addVertex(b);
        acme = graph.addVertex(c);
        knows = graph.addEdge(new Knows(2001), a, b, EdgeKind.OUTGOING, (short) 1);
        likes = graph.addEdge(new Likes(), a.getHandle(), c.getHandle(), EdgeKind.BIDIRECTIONAL, (short) 3);
        // knowsBack has bob as origin and is added as INCOMING, so ann holds three edges in all:
        // knows, likes and knowsBack.
        knowsBack = graph.addEdge(new Knows(2005), bob, ann, EdgeKind.INCOMING, (short) 2);
        bobLikes = graph.addEdge(new Likes(), b, c, EdgeKind.OUTGOING);
        tx.commit();
        // This second transaction lets each test both read the committed graph and change it.
        tx = graph.beginTransaction(AccessMode.READ_WRITE);
    }

    @After
    public void close() {
        tx.commit();
        graph.close();
        TestLicence.revoke();
        Graphs.deleteAll();
    }

    private static List<String> names(Iterable<VertexHandle> handles) {
        List<String> names = new ArrayList<String>();
        for (VertexHandle h : handles) {
            Vertex v = h.getVertex();
            // Any vertex that is not a Person is cast to Company, so this helper only suits the
            // two vertex classes of this graph.
            names.add(v instanceof Person ? ((Person) v).name : ((Company) v).name);
        }
        Collections.sort(names);
        return names;
    }

    private static List<Long> ids(Iterable<EdgeHandle> handles) {
        List<Long> ids = new ArrayList<Long>();
        for (EdgeHandle h : handles)
            ids.add(h.getEdge().getId());
        Collections.sort(ids);
        return ids;
    }

    private static List<Long> sorted(long... values) {
        List<Long> list = new ArrayList<Long>();
        for (long v : values)
            list.add(v);
        Collections.sort(list);
        return list;
    }

    @Test
    public void edgesAreAddedReadAndRemoved() {
        Edge edge = graph.getEdge(knows);
        assertEquals(ann, edge.getOrigin().getId());
        assertEquals(bob, edge.getTarget().getId());
        assertEquals(2001, ((Knows) edge).since);
        Vertex a = graph.getVertex(ann);
        assertEquals(3, a.getEdgeCount());
        // Ann and bob are joined twice, by knows and knowsBack; the edge found is reported as
        // OUTGOING, the kind knows was added with.
        assertEquals(EdgeKind.OUTGOING, a.getEdgeToNeighbor(bob).getKind());
        // bobLikes was added as OUTGOING from bob, so the same edge, seen from acme, reads as
        // INCOMING.
        assertEquals(EdgeKind.INCOMING, graph.getVertex(acme).getEdgeToNeighbor(bob).getKind());

        graph.removeEdgeById(knows);
        assertNull(graph.getEdge(knows));
        assertEquals(2, a.getEdgeCount());
        // Removing bob also removes both edges on him, which leaves ann and acme with only likes
        // each.
        graph.removeVertexById(bob);
        assertNull(graph.getEdge(knowsBack));
        assertNull(graph.getEdge(bobLikes));
        assertEquals(1, a.getEdgeCount());
        assertEquals(1, graph.getVertex(acme).getEdgeCount());
    }

    @Test
    public void neighboursAreFilteredByTypeKindAndPredicate() {
        Vertex a = graph.getVertex(ann);
        assertEquals(sorted(knows, likes, knowsBack), ids(a.getEdges()));
        assertEquals(sorted(knows, knowsBack), ids(a.getEdges(Knows.class, null)));
        // Only knowsBack (since 2005) passes "since > 2002"; knows has 2001.
        assertEquals(sorted(knowsBack), ids(a.getEdges(Knows.class, "since > 2002")));
        assertEquals(sorted(likes), ids(a.getEdges(BaseEdge.class, null, EdgeKind.BIDIRECTIONAL)));
        // Bob is joined to ann by two edges, yet he is listed once.
        assertEquals(java.util.Arrays.asList("acme", "bob"), names(a.getNeighbors()));
        assertEquals(java.util.Arrays.asList("bob"), names(a.getNeighbors(Person.class, null)));
        int hops = 0;
        for (Hop hop : a.getNeighborHops(Likes.class, null)) {
            assertEquals(acme, hop.getVertexHandle().getId());
            hops++;
        }
        assertEquals(1, hops);
        assertTrue(a.isNeighbor(acme));
        // An id a million past ann's is taken to name no vertex here, so isNeighbor returns false.
        assertFalse(graph.getVertex(acme).isNeighbor(ann + 1000000));
    }

    @Test
    public void noEdgeToAStrangerWithPreloadedHandles() {
        tx.commit();
        // Fresh transaction under the preload policy; cy is added after it starts and gets no
        // edges, so no edge from ann to cy can be found.
        tx = graph.beginTransaction(AccessMode.READ_WRITE, new PolicyChain(new PreloadCacheForHandlesPolicy()));
        long cy = graph.addVertex(new Person("cy", 50));
        assertEquals(likes, graph.getVertex(ann).getEdgeToNeighbor(acme).getEdge().getId());
        assertNull(graph.getVertex(ann).getEdgeToNeighbor(cy));
    }
}
