/*
 * Runs the schema and version upgrade tools in separate JVMs through Graphs.runJava and checks
 * their printed output, which starts with the exit code. simpleUpgradeEvolvesAUserClass builds
 * Gadget data and indexes, then compiles a changed Gadget with gadgetWithSize. It runs
 * SimpleUpgrade and then ReadGadgets with that folder first on the class path. The version tests
 * create a current graph, turn it back with SetBack, run VersionUpgrade twice and read the result.
 * revoke drops the test licence and the temporary folders after each test.
 */
package com.solnevia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Test;

import com.objy.pm.TestLicence;
import com.solnevia.AccessMode;
import com.solnevia.GraphDatabase;
import com.solnevia.GraphFactory;
import com.solnevia.Transaction;
import com.solnevia.Vertex;
import com.solnevia.impl.DataGroups;
import com.solnevia.impl.plugins.pbp.persistent.PersistentGroup;
import com.solnevia.impl.plugins.pbp.persistent.PersistentPipelineSpecification;
import com.solnevia.impl.plugins.pbp.persistent.PersistentPlacement;
import com.solnevia.indexing.IndexDescription;
import com.solnevia.indexing.IndexManager;
import com.solnevia.test.Graphs;
import com.solnevia.test.upgrade.Gadget;
import com.solnevia.tools.schema.SimpleUpgrade;
import com.solnevia.tools.version.VersionUpgrade;

public class ToolsTest {

    @After
    public void revoke() {
        // Each test closes its own graphs, so only the licence and the temporary folders are left
        // to clean up.
        TestLicence.revoke();
        Graphs.deleteAll();
    }

    /** Compiles the second version of Gadget, without colour and with a new field, into a folder of its own. */
    private File gadgetWithSize() throws Exception {
        // Made through Graphs.folder, so deleteAll removes it after the test.
        File dir = Graphs.folder("gadget2");
        File source = new File(dir, "Gadget.java");
        FileWriter out = new FileWriter(source);
        // Same package and class name as com.solnevia.test.upgrade.Gadget, keeping label, dropping
        // colour and adding int size; the nested Big class is not included.
        out.write("package com.solnevia.test.upgrade;\n"
                + "public class Gadget extends com.solnevia.BaseVertex {\n"
                + "    public String label;\n    public int size;\n    public Gadget() {\n    }\n}\n");
        out.close();
        // Needs a JDK, since getSystemJavaCompiler returns null on a runtime without a compiler;
        // the test class path lets BaseVertex resolve, and run returns 0 on success.
        int code = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
                "-d", dir.getPath(), source.getPath());
        assertTrue("compiled", code == 0);
        return dir;
    }

    /**
     * Colour, which the second version drops, has a generic and a Lucene index, to be dropped with it; the
     * subclass's graph index is dropped once and added back; the new field is in the schema after the upgrade.
     */
    @Test
    public void simpleUpgradeEvolvesAUserClass() throws Exception {
        File paint = Graphs.folder("paint");
        // The Lucene instance paint is configured through the extra properties and stored in its
        // own temporary folder.
        Graphs g = new Graphs("evolving", "IG.Indexing.Lucene.Instances=paint", "IG.Indexing.Lucene.paint.Path=" + paint.getPath());
        GraphDatabase graph = g.create();
        Transaction tx = graph.beginTransaction(AccessMode.READ_WRITE);
        graph.addVertex(new Gadget("lamp"));
        graph.addVertex(new Gadget("desk"));
        graph.addVertex(new Gadget.Big("box"));
        // The generic and Lucene indexes on colour are made inside the transaction; the graph
        // indexes are added after commit, outside any transaction.
        graph.getIndexManager().createGenericIndex("byColour", Gadget.class.getName(), "colour");
        graph.getIndexManager().createLuceneIndex("paint", Gadget.class.getName(), "colour");
        tx.commit();
        graph.getIndexManager().addGraphIndex("byLabel", Gadget.class.getName(), new String[] { "label" }, false);
        graph.getIndexManager().addGraphIndex("byVolume", Gadget.Big.class.getName(), new String[] { "volume" }, false);
        // Closed before the tools run on the graph from their own processes.
        graph.close();

        File gadget2 = gadgetWithSize();
        // gadget2 first on the class path makes SimpleUpgrade load the recompiled Gadget in place
        // of the test one.
        String output = Graphs.runJava(gadget2, SimpleUpgrade.class.getName(), "-classes", Gadget.class.getName(),
                "-properties", g.properties.getPath(), "-graph", g.name);
        assertTrue(output, output.startsWith("exit 0"));
        output = Graphs.runJava(gadget2, ReadGadgets.class.getName(), g.name, g.properties.getPath());
        // ReadGadgets sets size 7 on each gadget, so each line shows 7 and colour=false; box is
        // the Big one.
        assertTrue(output, output.contains("gadgets [box 7 [colour=false], desk 7 [colour=false], lamp 7 [colour=false]]"));
        // Both graph indexes are expected back, byVolume on the subclass included.
        assertTrue(output, output.contains("index byLabel [label]") && output.contains("index byVolume [volume]"));
        // Both colour indexes must be gone, leaving empty lists.
        assertTrue(output, output.contains("generic [] lucene []"));
    }

    @Test
    public void simpleUpgradeWithoutOptionsPrintsItsHelp() throws Exception {
        // Both an empty argument list and -help must exit 0 without Error and print usage that
        // names -classes.
        for (String[] options : new String[][] { {}, { "-help" } }) {
            String output = Graphs.runJava(SimpleUpgrade.class.getName(), options);
            assertTrue(output, output.startsWith("exit 0") && !output.contains("Error"));
            assertTrue(output, output.contains("Usage:") && output.contains("-classes"));
        }
    }

    /** The older placement's pipelining settings, which the properties file does not hold, go over to the new one. */
    @Test
    public void versionUpgradeBrings30And31GraphsToTheCurrentVersion() throws Exception {
        for (String version : new String[] { "3.0", "3.1" }) {
            // Each pass makes a new Graphs, so a new temporary folder and a fresh graph named old.
            Graphs g = new Graphs("old");
            GraphDatabase graph = g.create();
            Transaction tx = graph.beginTransaction(AccessMode.READ_WRITE);
            graph.addVertex(new Gadget("lamp"));
            tx.commit();
            graph.close();
            // SetBack turns the graph back to the given version and configures the older placement
            // from these three settings.
            Graphs.runJava(SetBack.class.getName(), g.name, g.properties.getPath(), version,
                    "IG.Placement.Distributed.Pipelining.PipelinesPerStorageLocation=3",
                    "IG.Placement.Distributed.Pipelining.PipelineSizeRange=5:50", "IG.Placement.Distributed.Pipelining.MaxTimeInPipeline=9000");
            // The first run must upgrade; the second run on the same graph must report that
            // nothing is needed.
            String output = Graphs.runJava(VersionUpgrade.class.getName(), "-bootFile", g.bootFile(), "-properties", g.properties.getPath());
            assertTrue(output, output.startsWith("exit 0") && output.contains("Update successful"));
            output = Graphs.runJava(VersionUpgrade.class.getName(), "-bootFile", g.bootFile(), "-properties", g.properties.getPath());
            assertTrue(output, output.contains("Upgrading is not required"));
            graph = g.open();
            tx = graph.beginTransaction(AccessMode.READ);
            String label = ((Gadget) graph.getVertices(Gadget.class.getName()).iterator().next()).label;
            // Takes the first PersistentPlacement the query returns, then the pipeline
            // specification of its CONNECTOR group.
            PersistentPlacement placement = (PersistentPlacement) new com.objy.db.internal.Query(PersistentPlacement.class.getName()).execute().next();
            PersistentPipelineSpecification spec = ((PersistentGroup) placement.getGroups().lookupObj(DataGroups.CONNECTOR)).getPipelineSpecification();
            // Built as count low:high maxTime, so the settings 3, 5:50 and 9000 give "3 5:50
            // 9000".
            String pipelining = spec.getPipelineCount() + " " + spec.getLowFlushCount() + ":" + spec.getHighFlushCount() + " " + spec.getMaxTimeToLive();
            tx.commit();
            graph.close();
            // Checked after close, so a failing value still leaves the transaction and graph
            // released; the message on the second check names the version.
            assertEquals("lamp", label);
            assertEquals(version, "3 5:50 9000", pipelining);
        }
    }

    @Test
    public void versionUpgradeRefusesAGraphOlderThan30() throws Exception {
        Graphs g = new Graphs("ancient");
        g.create().close();
        // Only the version is passed, so the settings map SetBack builds stays empty.
        Graphs.runJava(SetBack.class.getName(), g.name, g.properties.getPath(), "2.0");
        String output = Graphs.runJava(VersionUpgrade.class.getName(), "-bootFile", g.bootFile(), "-properties", g.properties.getPath());
        // VersionUpgrade must exit 1 and mention pre-3.0.
        assertTrue(output, output.startsWith("exit 1") && output.contains("pre-3.0"));
    }

    /**
     * Sets a graph's stored version and schema back: for 3.1 the classes that came with 3.2 and 3.4 are
     * taken out of the schema registry; for 3.0 also the policy class that came with 3.1; for 2.0 also the
     * configuration class that came with 3.0. Further arguments (key=value) configure the older placement.
     */
    public static class SetBack {
        public static void main(String[] args) throws Exception {
            // args are graph name, properties path and target version, then optional key=value
            // settings.
            GraphDatabase graph = GraphFactory.open(args[0], args[1]);
            Transaction tx = graph.beginTransaction(AccessMode.READ_WRITE);
            // Looks up the schema registry object by name through Session.getCurrent().getFD().
            com.objy.db.app.ooObj registry = (com.objy.db.app.ooObj) com.objy.db.app.Session.getCurrent().getFD()
                    .lookupObj("com.objy.as.app.SchemaRegistry");
            // records and stamp are private fields, read and written through reflection after
            // setAccessible.
            java.lang.reflect.Field records = registry.getClass().getDeclaredField("records");
            java.lang.reflect.Field stamp = registry.getClass().getDeclaredField("stamp");
            records.setAccessible(true);
            stamp.setAccessible(true);
            java.util.List<String> kept = new java.util.ArrayList<String>();
            // Drops records starting with the pbp plugin prefix or MultiVArrayChunkExtra for every
            // version, PersistentDataPolicy when the version compares below "3.1" as a string, and
            // IGConfiguration only for 2.0; "3.0".compareTo("3.1") is negative, so a 3.0 target
            // loses the policy record too, while 3.1 gives zero and keeps it.
            for (String record : (String[]) records.get(registry))
                if (!record.startsWith("com_solnevia_impl_plugins_pbp") && !record.startsWith("solnevia_impl.MultiVArrayChunkExtra")
                        && !(args[2].compareTo("3.1") < 0 && record.startsWith("com_solnevia_policies_impl.PersistentDataPolicy"))
                        && !(args[2].equals("2.0") && record.startsWith("solnevia_impl.IGConfiguration")))
                    kept.add(record);
            // Marked modified before its fields change, as Birthday does for a person.
            registry.markModified();
            records.set(registry, kept.toArray(new String[0]));
            // A new stamp from System.nanoTime goes with the changed record list.
            stamp.set(registry, System.nanoTime());
            // Written with a third component, so 3.1 is stored as 3.1.0.
            com.solnevia.impl.VersionManager.setDatabaseVersion(args[2] + ".0");
            // A 3.1 graph kept the older placement: its placement object replaces the current one.
            com.objy.db.app.Iterator current = new com.objy.db.internal.Query(
                    com.solnevia.impl.plugins.pbp.persistent.PersistentPlacement.class.getName()).execute();
            // Deletes each current-kind placement so the older pwp placement made next takes their
            // place.
            while (current.hasNext())
                ((com.objy.db.app.ooObj) current.next()).delete();
            com.solnevia.impl.plugins.pwp.persistent.PersistentPlacement old = new com.solnevia.impl.plugins.pwp.persistent.PersistentPlacement();
            old.persist();
            old.initialize();
            java.util.Map<String, String> settings = new java.util.HashMap<String, String>();
            // Arguments from index 3 on become settings split at '=', so PipelineSizeRange=5:50
            // gives the key ending in PipelineSizeRange and the value 5:50.
            for (int i = 3; i < args.length; i++)
                settings.put(args[i].split("=")[0], args[i].split("=")[1]);
            // Properties loaded from the file together with these settings configure the older
            // placement through PWPConfig.
            new com.solnevia.impl.plugins.pwp.config.PWPConfig(com.solnevia.impl.GraphProperties.loadFromFile(args[0], args[1], settings))
                    .configure(old);
            tx.commit();
            graph.close();
        }
    }

    /**
     * Sets the gadgets' size through the schema and prints them (label, size, whether colour is a property),
     * then the graph indexes, generic indexes and Lucene indexes, from a process of its own.
     */
    public static class ReadGadgets {
        public static void main(String[] args) throws Exception {
            // args are graph name and properties path.
            GraphDatabase graph = GraphFactory.open(args[0], args[1]);
            Transaction tx = graph.beginTransaction(AccessMode.READ_WRITE);
            java.util.List<String> gadgets = new java.util.ArrayList<String>();
            for (Vertex gadget : graph.getVertices(Gadget.class.getName())) {
                // Sets size through the property interface, then reads label, size and whether
                // colour is still a property.
                gadget.setProperty("size", 7);
                gadgets.add(gadget.getProperty("label") + " " + gadget.getProperty("size") + " [colour=" + gadget.hasProperty("colour") + "]");
            }
            // Sorted so the printed list reads box, desk, lamp whatever order the vertices come
            // in.
            java.util.Collections.sort(gadgets);
            System.out.println("gadgets " + gadgets);
            System.out.println("generic " + graph.getIndexManager().getGenericIndexNames() + " lucene "
                    + IndexManager.listRecordedLuceneIndexInstanceNames());
            tx.commit();
            // Graph indexes are listed after commit, outside the transaction, just as the test
            // added them outside one.
            for (IndexDescription index : graph.getIndexManager().listAllGraphIndexes())
                System.out.println("index " + index.getIndexName() + " " + Arrays.toString(index.getIndexedFields()));
            graph.close();
        }
    }
}
