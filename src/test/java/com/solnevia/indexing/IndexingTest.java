/*
 * Tests three kinds of index on Person vertices: generic indexes over one field, Lucene indexes
 * kept in configured instance folders, and graph indexes that back queries. The add helper commits
 * its people in a transaction of its own. The tx field holds the latest transaction, so close()
 * can roll back one that a failed test left open before it closes the graph, revokes the test
 * licence and deletes the graphs. names keeps the order in which the index returns results, so the
 * assertions on its lists also check that order.
 */
package com.solnevia.indexing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.objy.pm.TestLicence;
import com.solnevia.AccessMode;
import com.solnevia.GraphDatabase;
import com.solnevia.Transaction;
import com.solnevia.impl.GraphProperties;
import com.solnevia.indexing.impl.LuceneManager;
import com.solnevia.test.Graphs;
import com.solnevia.test.Person;
import com.solnevia.test.upgrade.Gadget;

public class IndexingTest {

    private GraphDatabase graph;
    private Transaction tx;

    @After
    public void close() {
        // Only a transaction still open is rolled back; a committed one is left alone.
        if (tx != null && !tx.isComplete())
            tx.rollback();
        if (graph != null)
            graph.close();
        TestLicence.revoke();
        Graphs.deleteAll();
    }

    private void add(Person... people) {
        tx = graph.beginTransaction(AccessMode.READ_WRITE);
        for (Person person : people)
            graph.addVertex(person);
        tx.commit();
    }

    private static List<String> names(Iterable<Person> people) {
        List<String> names = new ArrayList<String>();
        for (Person person : people)
            names.add(person.name);
        return names;
    }

    @Test
    public void genericIndexFindsByValueAndRange() throws Exception {
        graph = new Graphs("generic").create();
        IndexManager indexes = graph.getIndexManager();
        Person ann = new Person("ann", 30), bob = new Person("bob", 40), cy = new Person("cy", 50);
        add(ann, bob, cy);

        tx = graph.beginTransaction(AccessMode.READ_WRITE);
        GenericIndex<Person> byAge = indexes.createGenericIndex("byAge", Person.class.getName(), "age");
        // Put out of age order, as cy, ann, bob; the range results below still come back ascending
        // by age.
        byAge.put(cy);
        byAge.put(ann);
        byAge.put(bob);
        tx.commit();

        tx = graph.beginTransaction(AccessMode.READ_WRITE);
        GenericIndex<Person> index = indexes.getGenericIndexByName("byAge");
        assertEquals("bob", index.getSingleResult(40).name);
        // The range 35 to 60 covers bob (40) and cy (50) but not ann (30).
        assertEquals(Arrays.asList("bob", "cy"), names(index.getRange(35, 60)));
        // The result of get is closed without being read.
        index.get(40).close();
        // a second pass starts again at the first match
        IndexIterable<Person> range = index.getRange(25, 60);
        assertEquals("ann", range.iterator().next().name);
        // After next() has taken ann, iterating again gives all three, from ann on.
        assertEquals(Arrays.asList("ann", "bob", "cy"), names(range));
        range.close();
        assertEquals(3, index.size());
        index.remove(bob);
        // After the remove, looking up 40 gives null rather than throwing, and so does an unknown
        // index name.
        assertNull(index.getSingleResult(40));
        assertNull(indexes.getGenericIndexByName("none"));
        tx.commit();
    }

    @Test
    public void luceneIndexFindsAfterCommitAndReopen() throws Exception {
        // the Lucene index goes to the folder of another Graphs, which the clean-up deletes too
        String path = new Graphs("index").dir.getAbsolutePath();
        // Lucene instance "main" is configured through the graph properties.
        Graphs g = new Graphs("lucene", "IG.Indexing.Lucene.Instances=main", "IG.Indexing.Lucene.main.Path=" + path);
        graph = g.create();
        IndexManager indexes = graph.getIndexManager();
        Person ann = new Person("ann smith", 30), bob = new Person("bob jones", 40), cy = new Person("cy smith", 100);
        add(ann, bob, cy);

        tx = graph.beginTransaction(AccessMode.READ_WRITE);
        assertEquals(1, indexes.listConfiguredLuceneIndexInstanceNames().size());
        LuceneIndex<Person> byName = indexes.createLuceneIndex("main", Person.class.getName(), "name", "age");
        // The puts go between beginLuceneWriter and commitLuceneWriter of the same instance.
        indexes.beginLuceneWriter("main");
        byName.put(ann);
        byName.put(bob);
        byName.put(cy);
        indexes.commitLuceneWriter("main");
        tx.commit();

        tx = graph.beginTransaction(AccessMode.READ);
        LuceneIndex<Person> found = indexes.getLuceneIndex(Person.class.getName(), "main");
        assertEquals("bob jones", found.getSingleResult("name", "jones").name);
        // a numeric field sorts by number, whatever the queried value is
        assertEquals(Arrays.asList("ann smith", "bob jones", "cy smith"), names(found.lookup("name", "smith jones", 10, false, "age", false, false)));
        tx.commit();
        graph.close();

        // After the reopen, the index is found again from the stored graph and its Lucene folder.
        graph = g.open();
        tx = graph.beginTransaction(AccessMode.READ);
        LuceneIndex<Person> index = graph.getIndexManager().getLuceneIndex(Person.class.getName(), "main");
        assertEquals(Arrays.asList("ann smith"), names(index.get("name", "ann")));
        try {
            // "ann AND (" is not a well-formed query, so get throws IndexException.
            index.get("name", "ann AND (");
            fail("a malformed query was run");
        } catch (IndexException expected) {
        }
        tx.commit();
    }

    @Test
    public void everyConfiguredLuceneInstanceGetsATransaction() throws Exception {
        GraphProperties properties = new GraphProperties();
        // The instance list has a space after the comma, and both names still get a transaction.
        properties.setProperty("indexing.lucene.instances", "main, spare");
        properties.setProperty("indexing.lucene.main.path", new Graphs("index").dir.getAbsolutePath());
        properties.setProperty("indexing.lucene.spare.path", new Graphs("spare").dir.getAbsolutePath());
        // LuceneManager is built straight from the properties, with no graph.
        LuceneManager lucene = new LuceneManager(properties);
        assertNotNull(lucene.getTransactionForIndexName("main"));
        assertNotNull(lucene.getTransactionForIndexName("spare"));
    }

    @Test
    public void luceneIndexOfASubclassOnAnInheritedFieldIsFoundAndDropped() throws Exception {
        String path = new Graphs("index").dir.getAbsolutePath();
        graph = new Graphs("lucene", "IG.Indexing.Lucene.Instances=main", "IG.Indexing.Lucene.main.Path=" + path).create();
        IndexManager indexes = graph.getIndexManager();
        tx = graph.beginTransaction(AccessMode.READ_WRITE);
        graph.addVertex(new Gadget.Big("box"));
        LuceneIndex<Gadget.Big> byLabel = indexes.createLuceneIndex("main", Gadget.Big.class.getName(), "label");
        assertArrayEquals(new String[] { "label" }, byLabel.getIndexedFieldNames());
        // Both the new index and the one looked up by class and instance report label as their
        // only field.
        assertArrayEquals(new String[] { "label" }, indexes.getLuceneIndex(Gadget.Big.class.getName(), "main").getIndexedFieldNames());
        indexes.beginLuceneWriter("main");
        // Dropped between beginning and committing the writer; afterwards getLuceneIndex throws
        // IndexException rather than returning null, unlike getGenericIndexByName.
        byLabel.drop();
        indexes.commitLuceneWriter("main");
        try {
            indexes.getLuceneIndex(Gadget.Big.class.getName(), "main");
            fail("found a dropped index");
        } catch (IndexException expected) {
        }
        tx.commit();
    }

    @Test
    public void graphIndexesAreAddedListedQueriedAndDropped() throws Exception {
        graph = new Graphs("graphindex", "IG.Indexing.GraphIndexSensitive=true").create();
        IndexManager indexes = graph.getIndexManager();
        add(new Person("ann", 30), new Person("bob", 40), new Person("cy", 30));

        // Graph indexes are added outside any transaction; byAge alone is given the placer
        // "People".
        indexes.addGraphIndex("byName", Person.class.getName(), new String[] { "name" }, true);
        indexes.addGraphIndex("byAge", Person.class.getName(), new String[] { "age" }, false, "People");
        IndexDescription[] all = indexes.listAllGraphIndexes();
        assertEquals(2, all.length);
        // all[1] is byAge, listed after byName, and reports only "People" as its placer.
        assertArrayEquals(new String[] { "People" }, all[1].getObjectPlacers());

        tx = graph.beginTransaction(AccessMode.READ);
        // ann and cy are both 30, so the query counts 2.
        assertEquals(2, graph.createQuery("age == 30", Person.class.getName()).getCount());
        assertEquals(40, graph.<Person>createQuery("name == \"bob\"", Person.class.getName()).getSingleResult().age);
        tx.commit();

        indexes.dropGraphIndex("byAge");
        assertEquals(1, indexes.listAllGraphIndexes().length);
        // dropped from one placer only, the index stays in the other one
        indexes.dropGraphIndex("byName", "Vertex");
        // byName was added with no placer given, and after dropping it from "Vertex" it lists only
        // "Edge".
        assertArrayEquals(new String[] { "Edge" }, indexes.listAllGraphIndexes()[0].getObjectPlacers());
        try {
            // A second drop of byAge throws IndexException.
            indexes.dropGraphIndex("byAge");
            fail("dropped an index that is gone");
        } catch (IndexException expected) {
        }
    }

    @Test
    public void clearDropsGraphIndexes() throws Exception {
        graph = new Graphs("clear").create();
        IndexManager indexes = graph.getIndexManager();
        add(new Person("ann", 30));
        indexes.addGraphIndex("byName", Person.class.getName(), new String[] { "name" }, true);
        indexes.addGraphIndex("byAge", Person.class.getName(), new String[] { "age" }, false);

        tx = graph.beginTransaction(AccessMode.READ_WRITE);
        // clear runs in a write transaction, and after the commit neither byName nor byAge is
        // listed.
        graph.clear();
        tx.commit();
        assertEquals(0, indexes.listAllGraphIndexes().length);
    }
}
