/*
 * Starts the pipeline agent, ManageTasks, UpdateConfiguration and the ADP agent as separate Java
 * processes through Graphs.runJava, then checks their output, which begins with "exit" and the
 * exit code. Vertices represented and tasks submitted in a transaction under PIPELINED are not
 * visible right after commit; they show up only after an agent has run. Tests that reopen the
 * graph keep it in the shared field so closeGraph closes it. Tests that hand the graph to an
 * outside process first close it and set the field to null.
 */
package com.solnevia.tasking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import com.objy.db.app.Session;
import com.objy.pm.TestLicence;
import com.solnevia.AccessMode;
import com.solnevia.BaseVertex;
import com.solnevia.Edge;
import com.solnevia.GraphDatabase;
import com.solnevia.StorageException;
import com.solnevia.TaskManager;
import com.solnevia.Transaction;
import com.solnevia.impl.ObjectivityTools;
import com.solnevia.impl.ObjectivityUtilities;
import com.solnevia.impl.plugins.pbp.UpdateConfiguration;
import com.solnevia.impl.plugins.pbp.pipelining.PipelineAgent;
import com.solnevia.impl.util.LockMonitorInfo;
import com.solnevia.policies.EdgePipeliningPolicy;
import com.solnevia.policies.PolicyChain;
import com.solnevia.policies.TaskPipeliningPolicy;
import com.solnevia.policies.UpdatePolicy;
import com.solnevia.test.Graphs;
import com.solnevia.test.Knows;
import com.solnevia.test.Person;
import com.solnevia.tools.tasking.ManageTasks;

/**
 * Pipelined tasks, worked off by the pipeline agent in a process of its own, and the tools that manage them.
 */
public class PipeliningTest {

    /**
     * Both edge and task pipelining policies are in the chain, so represent and submitTask calls
     * made in a transaction begun with it are deferred to the agent.
     */
    static final PolicyChain PIPELINED = new PolicyChain(
            Arrays.asList(new UpdatePolicy[] { new EdgePipeliningPolicy(), new TaskPipeliningPolicy() }));

    private GraphDatabase graph;

    @After
    public void closeGraph() {
        if (graph != null)
            graph.close();
        TestLicence.revoke();
        Graphs.deleteAll();
    }

    /** Runs the agent on the graph until it has been idle for a second. */
    static String agent(Graphs g, String... more) throws Exception {
        // The timeout of 1000 is the one the monitor output reports as exceeded in the first test.
        // Any extra options are appended after these defaults.
        List<String> args = new ArrayList<String>(Arrays.asList("-bootfile", g.bootFile(), "-idleTime", "200",
                "-agentTimeout", "1000"));
        args.addAll(Arrays.asList(more));
        return Graphs.runJava(PipelineAgent.class.getName(), args.toArray(new String[0]));
    }

    static long addVertex(GraphDatabase graph, BaseVertex vertex) {
        Transaction tx = graph.beginTransaction(AccessMode.READ_WRITE);
        // Each vertex is added and committed in a plain transaction, so it is stored at once
        // rather than pipelined.
        long id = graph.addVertex(vertex);
        tx.commit();
        return id;
    }

    /** Adds ann, submits her birthday as a pipelined task and closes the graph. */
    private void pipelineABirthdayAndClose() {
        long ann = addVertex(graph, new Person("ann", 30));
        Transaction tx = graph.beginTransaction(AccessMode.READ_WRITE, PIPELINED);
        graph.submitTask(new TaskingTest.Birthday(ann));
        tx.commit();
        graph.close();
        // Nulling the field stops closeGraph from closing the graph a second time.
        graph = null;
    }

    static int count(String text, String regex) {
        int n = 0;
        // find resumes after the previous match, so matches are counted without overlap.
        for (Matcher m = Pattern.compile(regex).matcher(text); m.find();)
            n++;
        return n;
    }

    @Test
    public void theAgentWorksOffPipelinedTasks() throws Exception {
        Graphs g = new Graphs("pipelined");
        graph = g.create();
        long ann = addVertex(graph, new Person("ann", 30));
        Transaction tx = graph.beginTransaction(AccessMode.READ_WRITE, PIPELINED);
        // bob is represented three times, once as an edge endpoint, yet the graph ends with one
        // bob and one Knows edge after the agent runs.
        graph.represent(TaskingTest.person("bob", 40));
        graph.represent(TaskingTest.person("bob", 40));
        graph.represent(TaskingTest.person("ann", 30), TaskingTest.knows(2001), TaskingTest.person("bob", 40));
        graph.submitTask(new TaskingTest.Birthday(ann));
        tx.commit();
        tx = graph.beginTransaction(AccessMode.READ);
        // Before the agent runs, only ann exists and she is still 30: neither the birthday nor bob
        // has been applied.
        assertEquals(Arrays.asList("ann:30"), TaskingTest.people(graph));
        tx.commit();
        graph.close();
        graph = null;

        String output = agent(g, "-monitor");
        assertTrue(output, output.startsWith("exit 0"));
        assertTrue(output, output.contains("Pipeline Monitoring : OK"));
        // The first digit must be 1 to 9, so a total of zero continuations fails.
        assertTrue(output, Pattern.compile("Totals : \\[conts=[1-9]").matcher(output).find());
        assertTrue(output, output.contains("has exceeded timeout [1000]"));

        graph = g.open();
        tx = graph.beginTransaction(AccessMode.READ);
        // The birthday made ann 31, and the repeated representations produced a single bob.
        assertEquals(Arrays.asList("ann:31", "bob:40"), TaskingTest.people(graph));
        List<Edge> edges = new ArrayList<Edge>();
        for (Edge e : graph.getEdges(Knows.class.getName()))
            edges.add(e);
        assertEquals(1, edges.size());
        tx.commit();
    }

    @Test
    public void resetDormantLetsFailedTasksRunAgain() throws Exception {
        final Graphs g = new Graphs("dormant");
        graph = g.create();
        // kim is 17, so Enrol's first attempt throws.
        long kid = addVertex(graph, new Student("kim", 17));
        Transaction tx = graph.beginTransaction(AccessMode.READ_WRITE, PIPELINED);
        graph.submitTask(new Enrol(kid));
        tx.commit();

        // a dormant task keeps the agent busy: it runs alongside, and stops once it has been idle for a second
        final String[] agentOutput = new String[1];
        // The agent keeps running while this thread changes the student and resets the task, so it
        // must run on a separate thread.
        Thread agent = new Thread() {
            @Override
            public void run() {
                try {
                    agentOutput[0] = agent(g);
                } catch (Exception e) {
                    // The exception text is stored so the final assertion shows it instead of a
                    // null.
                    agentOutput[0] = e.toString();
                }
            }
        };
        agent.start();
        try {
            assertEquals(1, waitForAttempts(kid, 1));
            // After a further second, attempts must still be 1: with zero retries the failed task
            // is not run again on its own.
            Thread.sleep(1000);
            tx = graph.beginTransaction(AccessMode.READ_WRITE);
            Student student = (Student) graph.getVertex(kid);
            assertEquals("dormant: not tried again", 1, student.attempts);
            // markModified is called before the field change, matching the order in Enrol.process.
            // Age 18 lets the next attempt succeed.
            student.markModified();
            student.age = 18;
            tx.commit();

            // After -resetDormant, the still-running agent picks the task up again, and the second
            // attempt enrols kim.
            String output = Graphs.runJava(ManageTasks.class.getName(), "-bootFile", g.bootFile(), "-resetDormant");
            assertTrue(output, output.startsWith("exit 0"));
            assertEquals(2, waitForAttempts(kid, 2));
        } finally {
            // The agent stops by itself after a second idle, and the join is capped at 60 s so the
            // test cannot hang forever.
            agent.join(60000);
        }
        assertTrue(agentOutput[0], agentOutput[0].startsWith("exit 0"));
        tx = graph.beginTransaction(AccessMode.READ);
        assertTrue(((Student) graph.getVertex(kid)).enrolled);
        tx.commit();
    }

    /** Waits up to 30 s for the student's attempts to reach n; returns them. */
    private int waitForAttempts(long id, int n) throws InterruptedException {
        int attempts = 0;
        // Polls every 100 ms, each time in its own READ transaction, for up to 30 s.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            Transaction tx = graph.beginTransaction(AccessMode.READ);
            attempts = ((Student) graph.getVertex(id)).attempts;
            tx.commit();
            if (attempts >= n)
                break;
        }
        // On timeout this returns the last value read, which may be below n, so callers assert the
        // exact number.
        return attempts;
    }

    @Test
    public void refreshStorageAddsPipelinesForNewLocations() throws Exception {
        Graphs g = new Graphs("refresh");
        // The graph is closed right away, so only the outside tool touches it.
        g.create().close();
        String first = Graphs.runJava(ManageTasks.class.getName(), "-bootFile", g.bootFile(), "-refreshStorage");
        assertTrue(first, first.startsWith("exit 0"));
        // The first refresh must add two VertexGroup pipelines. The id pattern also accepts a
        // minus sign.
        assertEquals(first, 2, count(first, "Added pipeline \\[#[0-9-]+\\] for group \\[VertexGroup\\]"));
        String second = Graphs.runJava(ManageTasks.class.getName(), "-bootFile", g.bootFile(), "-refreshStorage");
        assertTrue(second, second.startsWith("exit 0"));
        // A second refresh finds the pipelines already present and adds none.
        assertFalse(second, second.contains("Added pipeline"));
        // while the pipelines hold work the refresh cannot run, and the tool says so
        graph = g.open();
        pipelineABirthdayAndClose();
        String busy = Graphs.runJava(ManageTasks.class.getName(), "-bootFile", g.bootFile(), "-refreshStorage");
        // With ann's birthday still queued, refresh exits with code 1 and gives the in-use
        // message.
        assertTrue(busy, busy.startsWith("exit 1"));
        assertTrue(busy, busy.contains("The pipeline system is currently in use"));
    }

    @Test
    public void theOlderPlacementsAgentRefusesACurrentGraph() throws Exception {
        Graphs g = new Graphs("older");
        g.create().close();
        // The full name is needed because this ADP agent has the same simple name as the imported
        // agent.
        String output = Graphs.runJava(com.solnevia.impl.plugins.adp.pipelining.PipelineAgent.class.getName(),
                "-bootfile", g.bootFile(), "-auditLog", new File(g.dir, "audit.log").getPath());
        assertTrue(output, output.startsWith("exit 1"));
        // The graph was created without ADP distributed placement, so this agent refuses it.
        assertTrue(output, output.contains("Connected database not configured with ADP Distributed Placement."));
    }

    @Test
    public void updateConfigurationWritesNewPipeliningSettings() throws Exception {
        Graphs g = new Graphs("update");
        graph = g.create();
        pipelineABirthdayAndClose();
        // The agent first works off the queued birthday, so no work is pending when the
        // configuration changes.
        assertTrue(agent(g).startsWith("exit 0"));

        File settings = new File(g.dir, "three.properties");
        FileWriter out = new FileWriter(settings);
        out.write("IG.Pipelining.PipelinesPerStorageLocation=3\n");
        out.close();
        String output = Graphs.runJava(UpdateConfiguration.class.getName(), "-properties", settings.getPath(),
                "-bootFile", g.bootFile());
        assertTrue(output, output.startsWith("exit 0"));
        assertTrue(output, output.contains("Configuration update succeeded"));

        String refreshed = Graphs.runJava(ManageTasks.class.getName(), "-bootFile", g.bootFile(), "-refreshStorage");
        // With three pipelines per storage location, the refresh now adds three pipelines.
        assertEquals(refreshed, 3, count(refreshed, "Added pipeline"));
        // the old pipelines went with their databases, and only those
        graph = g.open();
        Transaction tx = graph.beginTransaction(AccessMode.READ);
        // ann is 31: the birthday was applied exactly once, and the configuration change neither
        // lost nor repeated it.
        assertEquals(Arrays.asList("ann:31"), TaskingTest.people(graph));
        tx.commit();
    }

    /** Two agents and a monitor on one graph work each pipeline one at a time, so each task is applied once. */
    @Test
    public void twoAgentsAndAMonitorApplyEachTaskOnce() throws Exception {
        // This setting gives three pipelines per storage location, so the three processes have
        // several pipelines to share.
        final Graphs g = new Graphs("shared", "IG.Pipelining.PipelinesPerStorageLocation=3");
        graph = g.create();
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < 10; i++)
            ids.add(addVertex(graph, new Person("b" + i, 0)));
        // Three rounds each represent k0 to k19 and give all ten b-people a birthday. Expected
        // result: the k-people merge into 20 at age 1, and each b-person reaches age 3, for 30
        // people in total.
        for (int round = 0; round < 3; round++) {
            Transaction tx = graph.beginTransaction(AccessMode.READ_WRITE, PIPELINED);
            for (int i = 0; i < 20; i++)
                graph.represent(TaskingTest.person("k" + i, 1));
            for (long id : ids)
                graph.submitTask(new TaskingTest.Birthday(id));
            tx.commit();
        }
        graph.close();
        graph = null;

        final String[] outputs = new String[3];
        Thread[] agents = new Thread[3];
        for (int i = 0; i < 3; i++) {
            // Processes 0 and 1 are plain agents a0 and a1. Process 2 is monitor m with a reap
            // timeout of 1000.
            final String[] options = i < 2 ? new String[] { "-agentId", "a" + i }
                    : new String[] { "-agentId", "m", "-monitor", "-reapTimeout", "1000" };
            final int n = i;
            agents[i] = new Thread() {
                @Override
                public void run() {
                    try {
                        outputs[n] = agent(g, options);
                    } catch (Exception e) {
                        outputs[n] = e.toString();
                    }
                }
            };
            agents[i].start();
        }
        for (Thread agent : agents)
            agent.join();
        for (String output : outputs)
            assertTrue(output, output.startsWith("exit 0") && !output.contains("Attempting process recovery"));
        graph = g.open();
        Transaction tx = graph.beginTransaction(AccessMode.READ);
        List<String> people = TaskingTest.people(graph);
        tx.commit();
        assertEquals(people.toString(), 30, people.size());
        for (String person : people)
            assertTrue(people.toString(), person.endsWith(person.startsWith("b") ? ":3" : ":1"));
    }

    /** What the monitor reads of a stalled agent: its transactions in the lock monitor, which a clean-up frees once. */
    @Test
    public void lockMonitorShowsATransactionUntilItIsCleanedUp() throws Exception {
        Graphs g = new Graphs("locks");
        graph = g.create();
        long ann = addVertex(graph, new Person("ann", 30));
        Transaction tx = graph.beginTransaction(AccessMode.READ_WRITE);
        // Taking a write lock on ann's object inside the open transaction gives this process a
        // transaction that the lock monitor can list.
        ObjectivityUtilities.doAtomicWriteLockForObject(Session.getCurrent(), ObjectivityUtilities.getOidFromLong(ann));
        // The runtime name usually has the form pid@host, so the pid and host name pick out this
        // process's entries.
        String[] process = ManagementFactory.getRuntimeMXBean().getName().split("@");
        Iterator<Long> held = LockMonitorInfo.parseLockMonitor(g.bootFile(), process[0], process[1]).iterator();
        long transaction = held.next();
        // The first clean-up of the transaction id must succeed.
        ObjectivityTools.cleanupTransaction(g.bootFile(), transaction);
        try {
            ObjectivityTools.cleanupTransaction(g.bootFile(), transaction);
            fail("cleaned up twice");
        } catch (StorageException e) {
            // A second clean-up of the same id is refused, because that transaction is no longer
            // listed.
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid value for the transaction ID"));
        }
        tx.commit();
    }

    /** A vertex for the dormant task test. */
    public static class Student extends BaseVertex {
        public String name;
        public int age;
        /**
         * Counts every call to process, failed ones included.
         */
        public int attempts;
        public boolean enrolled;

        public Student() {
        }

        public Student(String name, int age) {
            this.name = name;
            this.age = age;
        }
    }

    /** Enrols an adult student; fails for a younger one, and is then dormant after the first failure. */
    public static class Enrol extends TargetTask {
        public Enrol() {
            super(0, TaskManager.TargetGroup.VERTEX);
        }

        public Enrol(long studentId) {
            super(studentId, TaskManager.TargetGroup.VERTEX);
        }

        @Override
        public short getMaxFailureRetryCount() {
            // Zero retries, so a single failure leaves the task dormant until it is reset.
            return 0;
        }

        @Override
        public void preProcess(TargetFinder finder, TaskContext context) {
        }

        @Override
        public void process(TaskContext context) {
            Student student = (Student) context.getGraphDatabase().getVertex(getTargetId());
            student.markModified();
            // The counter rises before the age check, so failed attempts are counted as well.
            student.attempts++;
            if (student.age < 18)
                throw new IllegalStateException(student.name + " is too young");
            student.enrolled = true;
        }
    }
}
