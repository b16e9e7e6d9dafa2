package com.solnevia.indexing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.objy.pm.TestLicence;
import com.solnevia.AccessMode;
import com.solnevia.GraphDatabase;
import com.solnevia.StorageException;
import com.solnevia.Transaction;
import com.solnevia.indexing.IndexManager.IndexType;
import com.solnevia.test.Graphs;
import com.solnevia.test.Person;

public class IndexingTest {

    private GraphDatabase graph;
    private Transaction tx;

    @After
    public void close() {
        if (tx != null && !tx.isComplete())
            tx.rollback();
        if (graph != null)
            graph.close();
        TestLicence.revoke();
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
        byAge.put(cy);
        byAge.put(ann);
        byAge.put(bob);
        tx.commit();

        tx = graph.beginTransaction(AccessMode.READ_WRITE);
        GenericIndex<Person> index = indexes.getGenericIndexByName("byAge");
        assertEquals("bob", index.getSingleResult(40).name);
        assertEquals(Arrays.asList("bob", "cy"), names(index.getRange(35, 60)));
        assertEquals(3, index.size());
        index.remove(bob);
        assertNull(index.getSingleResult(40));
        assertEquals(Arrays.asList("byAge"), indexes.getGenericIndexNames());
        List<ExternalIndex<Person>> all = indexes.getIndexes(EnumSet.of(IndexType.GENERIC_INDEX));
        assertEquals(1, all.size());
        assertEquals("byAge", all.get(0).getIndexName());
        assertNull(indexes.getGenericIndexByName("none"));
        tx.commit();
    }

    @Test
    public void luceneIndexFindsAfterCommitAndReopen() throws Exception {
        String path = Files.createTempDirectory("lucene").toFile().getAbsolutePath();
        Graphs g = new Graphs("lucene", "IG.Indexing.Lucene.Instances=main", "IG.Indexing.Lucene.main.Path=" + path);
        graph = g.create();
        IndexManager indexes = graph.getIndexManager();
        Person ann = new Person("ann smith", 30), bob = new Person("bob jones", 40);
        add(ann, bob);

        tx = graph.beginTransaction(AccessMode.READ_WRITE);
        assertEquals(1, indexes.listConfiguredLuceneIndexInstanceNames().size());
        LuceneIndex<Person> byName = indexes.createLuceneIndex("main", Person.class.getName(), "name");
        indexes.beginLuceneWriter("main");
        byName.put(ann);
        byName.put(bob);
        indexes.commitLuceneWriter("main");
        tx.commit();

        tx = graph.beginTransaction(AccessMode.READ);
        LuceneIndex<Person> found = indexes.getLuceneIndex(Person.class.getName(), "main");
        assertEquals("bob jones", found.getSingleResult("name", "jones").name);
        tx.commit();
        graph.close();

        graph = g.open();
        tx = graph.beginTransaction(AccessMode.READ);
        LuceneIndex<Person> index = graph.getIndexManager().getLuceneIndex(Person.class.getName(), "main");
        assertEquals(Arrays.asList("ann smith"), names(index.get("name", "ann")));
        try {
            index.get("name", "ann AND (");
            fail("a malformed query was run");
        } catch (IndexException expected) {
        }
        tx.commit();
    }

    @Test
    public void graphIndexesAreAddedListedQueriedAndDropped() throws Exception {
        graph = new Graphs("graphindex", "IG.Indexing.GraphIndexSensitive=true").create();
        IndexManager indexes = graph.getIndexManager();
        add(new Person("ann", 30), new Person("bob", 40), new Person("cy", 30));

        indexes.addGraphIndex("byName", Person.class.getName(), new String[] { "name" }, true);
        indexes.addGraphIndex("byAge", Person.class.getName(), new String[] { "age" }, false, "People");
        IndexDescription[] all = indexes.listAllGraphIndexes();
        assertEquals(2, all.length);
        assertEquals("byName", all[0].getIndexName());
        assertEquals(Person.class.getName(), all[0].getIndexedClass());
        assertArrayEquals(new String[] { "name" }, all[0].getIndexedFields());
        assertTrue(all[0].isUnique());
        assertArrayEquals(new String[] { "Vertex", "Edge" }, all[0].getObjectPlacers());
        assertFalse(all[1].isUnique());
        assertArrayEquals(new String[] { "People" }, all[1].getObjectPlacers());

        tx = graph.beginTransaction(AccessMode.READ);
        assertEquals(2, graph.createQuery("age == 30", Person.class.getName()).getCount());
        assertEquals(40, graph.<Person>createQuery("name == \"bob\"", Person.class.getName()).getSingleResult().age);
        tx.commit();

        indexes.dropGraphIndex("byAge");
        assertEquals(1, indexes.listAllGraphIndexes().length);
        // dropped from one placer only, the index stays in the other one
        indexes.dropGraphIndex("byName", "Vertex");
        assertArrayEquals(new String[] { "Edge" }, indexes.listAllGraphIndexes()[0].getObjectPlacers());
        try {
            indexes.dropGraphIndex("byAge");
            fail("dropped an index that is gone");
        } catch (IndexException expected) {
        }
    }

    @Test
    public void uniqueGraphIndexRefusesDuplicateKeys() throws Exception {
        graph = new Graphs("unique").create();
        IndexManager indexes = graph.getIndexManager();
        add(new Person("ann", 30), new Person("cy", 30));
        try {
            indexes.addGraphIndex("byAge", Person.class.getName(), new String[] { "age" }, true);
            fail("a unique index was added over two equal keys");
        } catch (IndexException expected) {
        }
        // the specifications made by the failed call are deleted again, so the name can be used anew
        assertEquals(0, indexes.listAllGraphIndexes().length);
        indexes.addGraphIndex("byAge", Person.class.getName(), new String[] { "age" }, false);
        assertEquals(1, indexes.listAllGraphIndexes().length);
    }

    @Test
    public void graphIndexOnMissingFieldIsRefused() throws Exception {
        graph = new Graphs("missing").create();
        try {
            graph.getIndexManager().addGraphIndex("byHeight", Person.class.getName(), new String[] { "height" }, false);
            fail("an index on a missing field was added");
        } catch (IndexException expected) {
        }
        assertEquals(0, graph.getIndexManager().listAllGraphIndexes().length);
    }

    @Test
    public void clearDropsGraphIndexes() throws Exception {
        graph = new Graphs("clear").create();
        IndexManager indexes = graph.getIndexManager();
        add(new Person("ann", 30));
        indexes.addGraphIndex("byName", Person.class.getName(), new String[] { "name" }, true);
        indexes.addGraphIndex("byAge", Person.class.getName(), new String[] { "age" }, false);

        tx = graph.beginTransaction(AccessMode.READ_WRITE);
        graph.clear();
        tx.commit();
        assertEquals(0, indexes.listAllGraphIndexes().length);
    }
}
