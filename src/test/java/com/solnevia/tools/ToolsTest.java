package com.solnevia.tools;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Test;

import com.objy.pm.TestLicence;
import com.solnevia.AccessMode;
import com.solnevia.GraphDatabase;
import com.solnevia.GraphFactory;
import com.solnevia.Transaction;
import com.solnevia.indexing.IndexDescription;
import com.solnevia.test.Graphs;
import com.solnevia.test.upgrade.Gadget;
import com.solnevia.tools.schema.SimpleUpgrade;
import com.solnevia.tools.version.VersionUpgrade;

public class ToolsTest {

    @After
    public void revoke() {
        TestLicence.revoke();
    }

    /** Compiles the second version of Gadget, with a new field, into a folder of its own. */
    private static File gadgetWithSize() throws Exception {
        File dir = Files.createTempDirectory("gadget2").toFile();
        File source = new File(dir, "Gadget.java");
        FileWriter out = new FileWriter(source);
        out.write("package com.solnevia.test.upgrade;\n"
                + "public class Gadget extends com.solnevia.BaseVertex {\n"
                + "    public String label;\n    public int size;\n    public Gadget() {\n    }\n}\n");
        out.close();
        int code = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
                "-d", dir.getPath(), source.getPath());
        assertTrue("compiled", code == 0);
        return dir;
    }

    @Test
    public void simpleUpgradeEvolvesAUserClass() throws Exception {
        Graphs g = new Graphs("evolving");
        GraphDatabase graph = g.create();
        Transaction tx = graph.beginTransaction(AccessMode.READ_WRITE);
        graph.addVertex(new Gadget("lamp"));
        graph.addVertex(new Gadget("desk"));
        tx.commit();
        graph.getIndexManager().addGraphIndex("byLabel", Gadget.class.getName(), new String[] { "label" }, false);
        graph.close();

        File gadget2 = gadgetWithSize();
        String output = Graphs.runJava(gadget2, SimpleUpgrade.class.getName(), "-classes", Gadget.class.getName(),
                "-properties", g.properties.getPath(), "-graph", g.name);
        assertTrue(output, output.startsWith("exit 0"));
        output = Graphs.runJava(gadget2, ReadGadgets.class.getName(), g.name, g.properties.getPath());
        assertTrue(output, output.contains("gadgets [desk 0, lamp 0]"));
        assertTrue(output, output.contains("index byLabel [label]"));
    }

    @Test
    public void simpleUpgradeWithoutOptionsPrintsItsHelp() throws Exception {
        String output = Graphs.runJava(SimpleUpgrade.class.getName());
        assertTrue(output, output.startsWith("exit 1"));
        assertTrue(output, output.contains("Usage:") && output.contains("-classes"));
    }

    @Test
    public void versionUpgradeOfACurrentGraphIsNotNeeded() throws Exception {
        Graphs g = new Graphs("current");
        g.create().close();
        String output = Graphs.runJava(VersionUpgrade.class.getName(), "-bootFile", g.bootFile(), "-properties", g.properties.getPath());
        assertTrue(output, output.startsWith("exit 0"));
        assertTrue(output, output.contains("Upgrading is not required"));
    }

    @Test
    public void versionUpgradeBringsA31GraphToTheCurrentVersion() throws Exception {
        Graphs g = new Graphs("old");
        g.create().close();
        Graphs.runJava(SetBack.class.getName(), g.name, g.properties.getPath(), "3.1");
        String output = Graphs.runJava(VersionUpgrade.class.getName(), "-bootFile", g.bootFile(), "-properties", g.properties.getPath());
        assertTrue(output, output.startsWith("exit 0") && output.contains("Update successful"));
        output = Graphs.runJava(VersionUpgrade.class.getName(), "-bootFile", g.bootFile(), "-properties", g.properties.getPath());
        assertTrue(output, output.contains("Upgrading is not required"));
        g.open().close();
    }

    @Test
    public void versionUpgradeRefusesAGraphOlderThan30() throws Exception {
        Graphs g = new Graphs("ancient");
        g.create().close();
        Graphs.runJava(SetBack.class.getName(), g.name, g.properties.getPath(), "2.0");
        String output = Graphs.runJava(VersionUpgrade.class.getName(), "-bootFile", g.bootFile(), "-properties", g.properties.getPath());
        assertTrue(output, output.startsWith("exit 1") && output.contains("pre-3.0"));
    }

    /**
     * Sets a graph's stored version and schema back: for 3.1 the classes that came with 3.2 and 3.4 are
     * taken out of the schema registry; for 2.0 also the configuration class that came with 3.0.
     */
    public static class SetBack {
        public static void main(String[] args) throws Exception {
            GraphDatabase graph = GraphFactory.open(args[0], args[1]);
            Transaction tx = graph.beginTransaction(AccessMode.READ_WRITE);
            com.objy.db.app.ooObj registry = (com.objy.db.app.ooObj) com.objy.db.app.Session.getCurrent().getFD()
                    .lookupObj("com.objy.as.app.SchemaRegistry");
            java.lang.reflect.Field records = registry.getClass().getDeclaredField("records");
            java.lang.reflect.Field stamp = registry.getClass().getDeclaredField("stamp");
            records.setAccessible(true);
            stamp.setAccessible(true);
            java.util.List<String> kept = new java.util.ArrayList<String>();
            for (String record : (String[]) records.get(registry))
                if (!record.startsWith("com_solnevia_impl_plugins_pbp") && !record.startsWith("solnevia_impl.MultiVArrayChunkExtra")
                        && !(args[2].equals("2.0") && record.startsWith("solnevia_impl.IGConfiguration")))
                    kept.add(record);
            registry.markModified();
            records.set(registry, kept.toArray(new String[0]));
            stamp.set(registry, System.nanoTime());
            com.solnevia.impl.VersionManager.setDatabaseVersion(args[2] + ".0");
            // A 3.1 graph kept the older placement: its placement object replaces the current one.
            com.objy.db.app.Iterator current = new com.objy.db.internal.Query(
                    com.solnevia.impl.plugins.pbp.persistent.PersistentPlacement.class.getName()).execute();
            while (current.hasNext())
                ((com.objy.db.app.ooObj) current.next()).delete();
            com.solnevia.impl.plugins.pwp.persistent.PersistentPlacement old = new com.solnevia.impl.plugins.pwp.persistent.PersistentPlacement();
            old.persist();
            old.initialize();
            new com.solnevia.impl.plugins.pwp.config.PWPConfig(com.solnevia.impl.GraphProperties.loadFromFile(args[0], args[1], null))
                    .configure(old);
            tx.commit();
            graph.close();
        }
    }

    /** Prints the gadgets (label and size, read by reflection) and the graph indexes, from a process of its own. */
    public static class ReadGadgets {
        public static void main(String[] args) throws Exception {
            GraphDatabase graph = GraphFactory.open(args[0], args[1]);
            Transaction tx = graph.beginTransaction(AccessMode.READ);
            java.util.List<String> gadgets = new java.util.ArrayList<String>();
            for (Object gadget : graph.getVertices(Gadget.class.getName()))
                gadgets.add(Gadget.class.getField("label").get(gadget) + " " + gadget.getClass().getField("size").get(gadget));
            java.util.Collections.sort(gadgets);
            System.out.println("gadgets " + gadgets);
            tx.commit();
            for (IndexDescription index : graph.getIndexManager().listAllGraphIndexes())
                System.out.println("index " + index.getIndexName() + " " + Arrays.toString(index.getIndexedFields()));
            graph.close();
        }
    }
}
