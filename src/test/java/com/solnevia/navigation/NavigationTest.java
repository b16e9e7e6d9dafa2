/*
 * Checks navigation over the five-vertex graph that build() makes before each test and leaves open
 * in a READ transaction. run() starts a navigator from a vertex with a view, guide, path
 * qualifier, result qualifier and policies, then stops and closes it and returns the sorted paths
 * that Names recorded as vertex names joined by '-'. results() is run() from a, breadth-first,
 * with no view or path qualifier. Following outgoing edges from a, the graph has six paths: a-b,
 * a-b-c, a-b-c-d, a-b-x, a-c and a-c-d. Each assertion expects a subset of these.
 */
package com.solnevia.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.objy.pm.TestLicence;
import com.solnevia.AccessMode;
import com.solnevia.BaseVertex;
import com.solnevia.EdgeKind;
import com.solnevia.GraphDatabase;
import com.solnevia.NavigationException;
import com.solnevia.Transaction;
import com.solnevia.Vertex;
import com.solnevia.VertexHandle;
import com.solnevia.impl.EdgeStorageOption;
import com.solnevia.navigation.handlers.CountResultHandler;
import com.solnevia.navigation.handlers.PathCollector;
import com.solnevia.navigation.policies.EdgeTraversalPolicy;
import com.solnevia.navigation.policies.MaximumPathDepthPolicy;
import com.solnevia.navigation.policies.MaximumResultCountPolicy;
import com.solnevia.navigation.policies.UseJavaOnlyNavigator;
import com.solnevia.navigation.qualifiers.AND;
import com.solnevia.navigation.qualifiers.EdgePredicate;
import com.solnevia.navigation.qualifiers.EdgeTypes;
import com.solnevia.navigation.qualifiers.ElementList;
import com.solnevia.navigation.qualifiers.NOT;
import com.solnevia.navigation.qualifiers.OR;
import com.solnevia.navigation.qualifiers.PathMatchPredicate;
import com.solnevia.navigation.qualifiers.VertexIdentifier;
import com.solnevia.navigation.qualifiers.VertexPredicate;
import com.solnevia.navigation.qualifiers.VertexTypes;
import com.solnevia.policies.DataPolicy;
import com.solnevia.policies.PolicyChain;
import com.solnevia.policies.TaskPipeliningPolicy;
import com.solnevia.policies.impl.EdgeDetailsPolicy;
import com.solnevia.test.Graphs;
import com.solnevia.test.Company;
import com.solnevia.test.Gadget;
import com.solnevia.test.Knows;
import com.solnevia.test.Likes;
import com.solnevia.test.Person;

/**
 * a -> b -> c -> d and a -> c by Knows (since 2000, 2001, 2002 and 1999), b -> x by Likes; all outgoing.
 */
public class NavigationTest {

    /** Records each result path as its vertex names joined by '-'. */
    static class Names implements NavigationResultHandler {
        /**
         * Paths in the order they arrive; sorted() returns a sorted copy, so this list stays in
         * that order.
         */
        final List<String> paths = new ArrayList<String>();

        public void handleResultPath(Path path, Navigator sender) {
            paths.add(NavigationTest.toString(path));
        }

        public void handleNavigatorFinished(Navigator sender) {
        }

        List<String> sorted() {
            List<String> copy = new ArrayList<String>(paths);
            Collections.sort(copy);
            return copy;
        }
    }

    static String toString(Path path) {
        StringBuilder text = new StringBuilder();
        for (Hop hop : path) {
            Vertex v = hop.getVertex();
            // A vertex that is not a Person is cast to Company, which covers x, the only other
            // vertex here.
            text.append(text.length() == 0 ? "" : "-").append(v instanceof Person ? ((Person) v).name : ((Company) v).name);
        }
        return text.toString();
    }

    private GraphDatabase graph;
    private Transaction tx;
    private Person a, b, c, d;
    private Company x;

    @Before
    public void build() throws Exception {
        graph = new Graphs("navigation").create();
        tx = graph.beginTransaction(AccessMode.READ_WRITE);
        a = new Person("a", 20);
        b = new Person("b", 30);
        c = new Person("c", 40);
        d = new Person("d", 50);
        x = new Company("x");
        for (BaseVertex v : new BaseVertex[] { a, b, c, d, x })
            graph.addVertex(v);
        graph.addEdge(new Knows(2000), a, b, EdgeKind.OUTGOING, (short) 1);
        graph.addEdge(new Knows(2001), b, c, EdgeKind.OUTGOING, (short) 1);
        graph.addEdge(new Knows(2002), c, d, EdgeKind.OUTGOING, (short) 1);
        graph.addEdge(new Knows(1999), a, c, EdgeKind.OUTGOING, (short) 1);
        graph.addEdge(new Likes(), b, x, EdgeKind.OUTGOING, (short) 1);
        tx.commit();
        // Tests that change the graph commit or upgrade this READ transaction themselves.
        tx = graph.beginTransaction(AccessMode.READ);
    }

    @After
    public void close() {
        tx.commit();
        graph.close();
        TestLicence.revoke();
        Graphs.deleteAll();
    }

    private long type(Class<?> c) {
        return graph.getTypeId(c.getName());
    }

    private List<String> run(Vertex from, GraphView view, Guide guide, Qualifier path, Qualifier result, PolicyChain policies) {
        Names names = new Names();
        Navigator navigator = from.navigate(view, guide, path, result, policies, names);
        navigator.start();
        navigator.stop();
        // The sort below makes the assertions independent of the order in which paths were
        // visited.
        navigator.close();
        return names.sorted();
    }

    private List<String> results(Qualifier result, PolicyChain policies) {
        return run(a, null, Guide.SIMPLE_BREADTH_FIRST, null, result, policies);
    }

    private static List<String> paths(String... paths) {
        return Arrays.asList(paths);
    }

    private static PolicyChain javaOnly(DataPolicy policy) {
        // UseJavaOnlyNavigator comes first in the chain, then the policy under test.
        return new PolicyChain(Arrays.<DataPolicy>asList(new UseJavaOnlyNavigator(), policy));
    }

    private Qualifier olderThan(int age) {
        // As a result qualifier this tests the path's last vertex, and only c (40) and d (50) pass
        // age > 35.
        return new VertexPredicate(Person.class, "age > " + age);
    }

    @Test
    public void guidesAndQualifiersChooseThePaths() {
        List<String> old = paths("a-b-c", "a-b-c-d", "a-c", "a-c-d");
        // The paths ending at c or d: a-b-c, a-b-c-d, a-c and a-c-d.
        assertEquals(old, results(olderThan(35), null));
        assertEquals(paths("a-b-x"), results(new VertexTypes(type(Company.class)), null));
        // EdgeTypes tests the path's last edge, and only a-b-x ends with a Likes edge.
        assertEquals(paths("a-b-x"), results(new EdgeTypes(type(Likes.class)), null));
        // The last edges with since >= 2001 are b-c (2001) and c-d (2002); a-b (2000) and a-c
        // (1999) fail.
        assertEquals(paths("a-b-c", "a-b-c-d", "a-c-d"), results(new EdgePredicate(Knows.class, "since >= 2001"), null));
        // A Person that is not younger than 35 selects the same four paths as olderThan(35).
        assertEquals(old, results(new AND(new VertexTypes(type(Person.class)), new NOT(new VertexPredicate(Person.class, "age < 35"))), null));
        assertEquals(paths("a-b-c-d", "a-b-x", "a-c-d"),
                results(new OR(new VertexIdentifier(d), new VertexTypes(type(Company.class))), null));
        // ElementList keeps the paths that end at b or at x.
        assertEquals(paths("a-b", "a-b-x"), results(new ElementList(b.getId(), x.getId()), null));
        // As a path qualifier, NOT b cuts every path through b, so only a-c and a-c-d remain.
        assertEquals(paths("a-c", "a-c-d"),
                run(a, null, Guide.SIMPLE_BREADTH_FIRST, new NOT(new VertexIdentifier(b)), olderThan(35), null));

        PathCollector collector = new PathCollector();
        Navigator navigator = a.navigate(null, Guide.SIMPLE_BREADTH_FIRST, null, olderThan(35), null, collector);
        navigator.start();
        // Without stop or close, each handler already holds all four results once start returns.
        assertEquals(4, collector.getPathCount());
        CountResultHandler counter = new CountResultHandler();
        navigator = a.navigate(null, Guide.SIMPLE_BREADTH_FIRST, null, olderThan(35), null, counter);
        navigator.start();
        assertEquals(4, counter.getCount());
    }

    @Test
    public void policiesLimitWhatComesBack() {
        Qualifier old = olderThan(35);
        // Depth 2 keeps paths of at most two hops and drops a-b-c-d.
        assertEquals(paths("a-b-c", "a-c", "a-c-d"), results(old, new PolicyChain(new MaximumPathDepthPolicy(2))));
        assertEquals(1, results(old, javaOnly(new MaximumResultCountPolicy(1))).size());
        // INCOMING from d walks edges against their direction: d to c, c back to a and b, then b
        // back to a.
        assertEquals(paths("d-c", "d-c-a", "d-c-b", "d-c-b-a"), run(d, null, Guide.SIMPLE_BREADTH_FIRST, null,
                new VertexTypes(type(Person.class)), javaOnly(new EdgeTraversalPolicy(EdgeKind.INCOMING))));
        // d has no outgoing edges, so OUTGOING finds nothing.
        assertEquals(paths(), run(d, null, Guide.SIMPLE_BREADTH_FIRST, null, new VertexTypes(type(Person.class)),
                javaOnly(new EdgeTraversalPolicy(EdgeKind.OUTGOING))));
    }

    @Test
    public void pathMatchPatterns() {
        // Only a-b-x has a Knows edge followed by a Likes edge to a Company.
        assertEquals(paths("a-b-x"), results(new PathMatchPredicate("[Person]-[Knows]->[Person]-[Likes]->[Company]"), null));
        tx.commit();
        tx = graph.beginTransaction(AccessMode.READ_WRITE);
        // com.solnevia.test.Gadget and com.solnevia.test.upgrade.Gadget now share the simple name
        // Gadget.
        graph.addVertex(new Gadget());
        graph.addVertex(new com.solnevia.test.upgrade.Gadget("g"));
        // a simple name of two classes is refused each time, not only the first
        for (int i = 0; i < 2; i++) {
            try {
                new PathMatchPredicate("[Gadget]-->[Person]");
                fail("one of two classes was taken");
            } catch (NavigationException expected) {
            }
        }
    }

    @Test
    public void combinedPatternsAndAnyLengthPerPattern() {
        String either = "[Person]-->[Person 'age > 35'] OR [Person]-->[Company]";
        // From b the first side matches b-c (c is 40) and the second matches b-x; the same two
        // come back whether the pattern is the path or the result qualifier.
        assertEquals(paths("b-c", "b-x"), run(b, null, Guide.SIMPLE_BREADTH_FIRST, new PathMatchPredicate(either), null, null));
        assertEquals(paths("b-c", "b-x"), run(b, null, Guide.SIMPLE_BREADTH_FIRST, null, new PathMatchPredicate(either), null));
        assertEquals(paths("a-c"), run(a, null, Guide.SIMPLE_BREADTH_FIRST,
                new PathMatchPredicate("[Person]-->[Person] && [Person]-->[Person 'age > 35']"), null, null));
        // a side whose edge has no type takes every edge
        String untyped = "[Person]-->[Person] OR [Person]-[Likes]->[Company]";
        assertEquals(paths("b-c", "b-x"), run(b, null, Guide.SIMPLE_BREADTH_FIRST, new PathMatchPredicate(untyped), null, null));
        // Both sides need one hop from a Person, and only b-c also goes by Knows, since b-x goes
        // by Likes.
        assertEquals(paths("b-c"), run(b, null, Guide.SIMPLE_BREADTH_FIRST,
                new PathMatchPredicate("[Person]-->[] && [Person]-[Knows]->[]"), null, null));
        PathMatchPredicate first = new PathMatchPredicate("[Person]...[Company]");
        // Built between creating first and using it, so the next assertion shows that parsing
        // another pattern leaves first as it was.
        new PathMatchPredicate("[Person]-[Knows]->[Person]...[Company]");
        // "..." allows any number of hops between Person and Company, and a-b-x is the one path
        // that ends at x.
        assertEquals(paths("a-b-x"), results(first, null));
    }

    @Test
    public void guidedDepthFirstAndCloseBeforeStart() {
        Guide depthFirst = new Guide() {
            // Every list of hops gets DEPTH_FIRST.
            public Strategy getHopOrder(VertexHandle start, List<Hop> hops) {
                return Strategy.DEPTH_FIRST;
            }
        };
        // With no result qualifier every path within two hops comes back; sorting hides the
        // depth-first visiting order.
        assertEquals(paths("a-b", "a-b-c", "a-b-x", "a-c", "a-c-d"),
                run(a, null, depthFirst, null, null, javaOnly(new MaximumPathDepthPolicy(2))));
        Navigator navigator = a.navigate(null, Guide.SIMPLE_BREADTH_FIRST, null, null, null, new Names());
        // Closing a navigator that was never started still marks it closed.
        navigator.close();
        assertTrue(navigator.isClosed());
    }

    @Test
    public void storedChainsKeepTaskAndEdgePolicies() {
        // Upgraded to write so that the chain can be stored.
        tx.upgrade();
        graph.addPolicyChain("piped", new PolicyChain(Arrays.asList(new TaskPipeliningPolicy(),
                new EdgeDetailsPolicy(EdgeStorageOption.EMBEDDED_FIXED, true))));
        PolicyChain piped = graph.getPolicyChain("piped");
        assertTrue(piped.hasPolicy(TaskPipeliningPolicy.class));
        // Both policies and the edge storage option survive being stored and read back by name.
        assertEquals(EdgeStorageOption.EMBEDDED_FIXED, piped.getPolicy(EdgeDetailsPolicy.class).getEdgeStorageOption());
    }

    @Test
    public void graphViewsFilterTheNavigation() {
        tx.upgrade();
        GraphView noLikes = graph.createGraphView().excludeClass(Likes.class);
        assertEquals(paths(), run(a, noLikes, Guide.SIMPLE_BREADTH_FIRST, null, new VertexTypes(type(Company.class)), null));
        // c-d (2002) fails "since < 2002", so d cannot be reached and the older results shrink to
        // a-b-c and a-c.
        GraphView early = graph.createGraphView().includeClass(Knows.class, "since < 2002");
        assertEquals(paths("a-b-c", "a-c"), run(a, early, Guide.SIMPLE_BREADTH_FIRST, null, olderThan(35), null));
        // Excluding the Person-Likes-Company pattern leaves the Company unreachable, as excluding
        // the Likes class did.
        GraphView noLikesPath = graph.createGraphView().excludePath("[Person]-[Likes]->[Company]");
        assertEquals(paths(), run(a, noLikesPath, Guide.SIMPLE_BREADTH_FIRST, null, new VertexTypes(type(Company.class)), null));
        graph.addGraphView("early", early);
        tx.commit();
        tx = graph.beginTransaction(AccessMode.READ);
        // The stored view, read back in a fresh transaction, filters the same way.
        assertEquals(paths("a-b-c", "a-c"), run(a, graph.getGraphView("early"), Guide.SIMPLE_BREADTH_FIRST, null, olderThan(35), null));
    }

    @Test
    public void javaOnlyNavigatorFindsTheSamePaths() {
        PolicyChain javaOnly = new PolicyChain(new UseJavaOnlyNavigator());
        for (Qualifier result : new Qualifier[] { olderThan(35), new VertexTypes(type(Company.class)),
                new EdgePredicate(Knows.class, "since >= 2001") })
            assertEquals(results(result, null), results(result, javaOnly));
        // addPolicy changes javaOnly itself, so the last comparison runs the Java-only navigator
        // with depth 2 too.
        javaOnly.addPolicy(new MaximumPathDepthPolicy(2));
        assertEquals(results(olderThan(35), new PolicyChain(new MaximumPathDepthPolicy(2))), results(olderThan(35), javaOnly));
    }
}
