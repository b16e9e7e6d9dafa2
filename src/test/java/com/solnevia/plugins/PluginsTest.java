/*
 * Builds plugin jars at test time, imports them, and checks that the imports persist when the
 * graph is reopened. It then runs a navigation from the navigator plugin's guide, qualifiers and
 * policies, with the formatter plugin writing the results. Plugin fields marked @Parameter are set
 * by name through their bundles, and a refused value leaves the old one in place. Files that hold
 * no plugin either throw or are declined on import. Every test stores its graph in the shared
 * field so that closeGraph can close it after the test.
 */
package com.solnevia.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.After;
import org.junit.Test;

import com.objy.pm.TestLicence;
import com.solnevia.AccessMode;
import com.solnevia.EdgeKind;
import com.solnevia.GraphDatabase;
import com.solnevia.Transaction;
import com.solnevia.navigation.GraphView;
import com.solnevia.navigation.Guide;
import com.solnevia.navigation.Navigator;
import com.solnevia.navigation.Path;
import com.solnevia.navigation.Qualifier;
import com.solnevia.navigation.policies.MaximumPathDepthPolicy;
import com.solnevia.navigation.policies.UseJavaOnlyNavigator;
import com.solnevia.policies.DataPolicy;
import com.solnevia.policies.PolicyChain;
import com.solnevia.plugins.types.FormatterBundle;
import com.solnevia.plugins.types.NavigatorBundle;
import com.solnevia.plugins.types.NavigatorPlugin;
import com.solnevia.test.Graphs;
import com.solnevia.test.Knows;
import com.solnevia.test.Person;
import com.solnevia.transformation.FormatResultHandler;
import com.solnevia.transformation.FormatterBridge;

public class PluginsTest {

    /** Navigator plugin: the people at least minAge old, at most depth hops away. */
    public static class Elders implements NavigatorPlugin {
        /**
         * The result qualifier compares each final vertex's age with this value. The import test
         * sets it to 45 through the bundle.
         */
        @Parameter(required = true)
        public int minAge = 0;
        /**
         * Feeds MaximumPathDepthPolicy in getPolicies. The default of 1 is the value the
         * refused-parameter test expects to read back.
         */
        @Parameter
        public long depth = 1;

        public Qualifier getPathQualifier(PluginContext context) {
            // The null is handed straight to navigate by the import test.
            return null;
        }

        public Qualifier getResultQualifier(PluginContext context) {
            return new Qualifier() {
                public boolean qualify(Path path) {
                    // The final vertex is cast to Person, so a path ending at any other vertex
                    // type would throw ClassCastException here.
                    return ((Person) path.getFinalHop().getVertex()).age >= minAge;
                }
            };
        }

        public Guide getGuide(PluginContext context) {
            return Guide.SIMPLE_BREADTH_FIRST;
        }

        public GraphView getGraphView(PluginContext context) {
            return null;
        }

        public PolicyChain getPolicies(PluginContext context) {
            // Starting from ann with depth 2, bob (1 hop) and cid (2 hops) are reachable, while
            // dan at 3 hops is cut off by the depth policy.
            return new PolicyChain(Arrays.<DataPolicy>asList(new UseJavaOnlyNavigator(), new MaximumPathDepthPolicy(depth)));
        }
    }

    /** Formatter plugin: writes the name of each path's last person, followed by the separator. */
    public static class Names extends FormatResultHandler {
        /**
         * Appended after every name, including the last.
         */
        @Parameter(required = true)
        public String separator = " ";

        @Override
        public void formatResultPath(Path path) throws Exception {
            // The name is read through the handler's property lookup rather than by casting to
            // Person.
            Object name = getPropertyForElement(path.getFinalHop().getVertex(), "name");
            // Each accepted path writes its name plus the separator, so a single result "cid" with
            // ";" yields "cid;", trailing separator included.
            getOutputStream().write((name + separator).getBytes("UTF-8"));
        }
    }

    private GraphDatabase graph;

    @After
    public void closeGraph() {
        // A test can fail before it assigns graph, and @After still runs.
        if (graph != null)
            graph.close();
        TestLicence.revoke();
        Graphs.deleteAll();
    }

    /** Writes dir/name.jar holding the compiled classes given; a plugin jar needs nothing else. */
    private static File pluginJar(File dir, String name, Class<?>... classes) throws Exception {
        // The jar's base name becomes the plugin name, as the later getPluginNames check shows
        // ("elders", "names").
        File jar = new File(dir, name + ".jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        for (Class<?> c : classes) {
            // A nested class keeps its binary name, so PluginsTest$Elders maps to
            // com/solnevia/plugins/PluginsTest$Elders.class.
            String entry = c.getName().replace('.', '/') + ".class";
            out.putNextEntry(new JarEntry(entry));
            // The bytes come from the test classpath; a class not found there gives a null stream
            // and fails on the read.
            InputStream in = PluginsTest.class.getClassLoader().getResourceAsStream(entry);
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read reports no more bytes.
            for (int n; (n = in.read(buffer)) > 0;)
                out.write(buffer, 0, n);
            in.close();
            out.closeEntry();
        }
        out.close();
        return jar;
    }

    @Test
    public void importedPluginsNavigateAndFormat() throws Exception {
        Graphs g = new Graphs("plugins");
        graph = g.create();
        PluginManager<NavigatorBundle> navigators = graph.getPluginManagementFactory().getManager(NavigatorBundle.class);
        PluginManager<FormatterBundle> formatters = graph.getPluginManagementFactory().getManager(FormatterBundle.class);
        // importPlugin returns true when the jar yields a plugin, and false for a jar without one
        // (see the last test).
        assertTrue(navigators.importPlugin(pluginJar(g.dir, "elders", Elders.class).getPath(), false));
        assertTrue(formatters.importPlugin(pluginJar(g.dir, "names", Names.class).getPath(), false));
        // The formatter jar went to the other manager, so only "elders" is listed among the
        // navigators.
        assertEquals(Collections.singleton("elders"), navigators.getPluginNames());
        Transaction tx = graph.beginTransaction(AccessMode.READ_WRITE);
        Person ann = new Person("ann", 30), bob = new Person("bob", 40), cid = new Person("cid", 50),
                dan = new Person("dan", 60);
        graph.addVertex(ann);
        graph.addVertex(bob);
        graph.addVertex(cid);
        graph.addVertex(dan);
        graph.addEdge(new Knows(2001), ann, bob, EdgeKind.OUTGOING, (short) 1);
        graph.addEdge(new Knows(2002), bob, cid, EdgeKind.OUTGOING, (short) 1);
        graph.addEdge(new Knows(2003), cid, dan, EdgeKind.OUTGOING, (short) 1);
        graph.nameVertex("ann", ann);
        tx.commit();
        // Closing, reopening and fetching fresh managers shows that the imports were stored with
        // the graph, not just held by the manager objects.
        graph.close();

        graph = g.open();
        navigators = graph.getPluginManagementFactory().getManager(NavigatorBundle.class);
        formatters = graph.getPluginManagementFactory().getManager(FormatterBundle.class);
        assertEquals(Collections.singleton("elders"), navigators.getPluginNames());
        // The formatter set also contains JSONFormatter and GraphMLFormatter, which this test
        // never imported.
        assertEquals(new HashSet<String>(Arrays.asList("names", "JSONFormatter", "GraphMLFormatter")),
                formatters.getPluginNames());

        NavigatorBundle elders = navigators.getBundle("elders");
        // The class argument picks the plugin interface whose field is set. Depth is passed as 2L
        // to match the long field.
        elders.setFieldValue(NavigatorPlugin.class, "minAge", 45);
        elders.setFieldValue(NavigatorPlugin.class, "depth", 2L);
        FormatterBundle names = formatters.getBundle("names");
        names.setFieldValue(FormatResultHandler.class, "separator", ";");
        // The handler is fetched after the separator is set, and its output goes to the in-memory
        // stream.
        FormatResultHandler handler = names.getFormatHandler();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        handler.setOutputStream(out);
        tx = graph.beginTransaction(AccessMode.READ);
        // Navigation starts at the vertex named "ann" in the first transaction, with the formatter
        // bridged in as the result handler.
        Navigator navigator = graph.getNamedVertex("ann").navigate(elders.getGraphView(), elders.getGuide(),
                elders.getPathQualifier(), elders.getResultQualifier(), elders.getPolicies(), new FormatterBridge(handler));
        navigator.start();
        navigator.close();
        tx.commit();
        // Tracing with minAge 45 and depth 2: ann (30) and bob (40) fail the age test, cid (50)
        // passes, and dan (60) is three hops away, so only "cid;" is written.
        assertEquals("cid;", out.toString("UTF-8"));
    }

    @Test
    public void refusedParameterValueIsNotKept() throws Exception {
        Graphs g = new Graphs("refused");
        graph = g.create();
        PluginManager<NavigatorBundle> navigators = graph.getPluginManagementFactory().getManager(NavigatorBundle.class);
        assertTrue(navigators.importPlugin(pluginJar(g.dir, "nearby", Elders.class).getPath(), false));
        try {
            // "three" cannot go into a long field, so setFieldValue must throw PluginException.
            navigators.getBundle("nearby").setFieldValue(NavigatorPlugin.class, "depth", "three");
            fail("a text was set on a long field");
        } catch (PluginException expected) {
        }
        // A fresh bundle still reports the default 1L, so the refused value was not kept.
        assertEquals(1L, navigators.getBundle("nearby").getFieldValue(NavigatorPlugin.class, "depth"));
    }

    @Test
    public void importingAFileThatIsNoPluginFails() throws Exception {
        Graphs g = new Graphs("noplugin");
        graph = g.create();
        PluginManager<NavigatorBundle> navigators = graph.getPluginManagementFactory().getManager(NavigatorBundle.class);
        File text = new File(g.dir, "notes.txt");
        File broken = new File(g.dir, "broken.jar");
        // Neither a plain text file nor a .jar whose content is text may import; both must throw.
        for (File file : new File[] { text, broken }) {
            FileOutputStream out = new FileOutputStream(file);
            out.write("no plugin".getBytes("UTF-8"));
            out.close();
            try {
                navigators.importPlugin(file.getPath(), false);
                fail("imported " + file);
            } catch (PluginException expected) {
            }
        }
        // A valid jar holding only a vertex class is declined with false rather than an exception.
        assertFalse(navigators.importPlugin(pluginJar(g.dir, "people", Person.class).getPath(), false));
        // None of the three attempts registered anything.
        assertTrue(navigators.getPluginNames().isEmpty());
    }
}
