/*
 * Runs predicate queries and batch key lookups against three Item vertices: bolt/10, nut/20 and
 * gear/5. fill commits the items and then leaves a READ transaction open for the test, which close
 * commits before closing the graph.
 */
package com.solnevia.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Iterator;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.objy.pm.TestLicence;
import com.solnevia.AccessMode;
import com.solnevia.BaseVertex;
import com.solnevia.BatchQuery;
import com.solnevia.GraphDatabase;
import com.solnevia.Query;
import com.solnevia.QueryException;
import com.solnevia.Transaction;
import com.solnevia.test.Graphs;

public class QueryTest {

    public static class Item extends BaseVertex {
        public String name;
        public int count;

        public Item() {
        }

        Item(String name, int count) {
            this.name = name;
            this.count = count;
        }
    }

    private GraphDatabase graph;
    private Transaction tx;

    @Before
    public void fill() throws Exception {
        graph = new Graphs("query").create();
        tx = graph.beginTransaction(AccessMode.READ_WRITE);
        graph.addVertex(new Item("bolt", 10));
        graph.addVertex(new Item("nut", 20));
        graph.addVertex(new Item("gear", 5));
        tx.commit();
        tx = graph.beginTransaction(AccessMode.READ);
    }

    @After
    public void close() {
        tx.commit();
        graph.close();
        TestLicence.revoke();
        Graphs.deleteAll();
    }

    @Test
    public void predicateQueryWithAVariable() {
        // The predicate declares an int variable named c, which must be bound before the query
        // runs. With c = 15, only nut (20) matches.
        Query<Item> query = graph.createQuery("count >= $c:int", Item.class.getName());
        query.setIntVarValue("c", 15);
        assertEquals(1, query.getCount());
        assertEquals("nut", query.getSingleResult().name);

        query = graph.createQuery("count > 1", Item.class.getName());
        assertEquals(3, query.getCount());
        // All three items match "count > 1", but execute(2) yields only two of them.
        Iterator<Item> firstTwo = query.execute(2);
        firstTwo.next();
        firstTwo.next();
        assertFalse(firstTwo.hasNext());
        query.close();
    }

    @Test
    public void malformedPredicateIsAQueryError() {
        try {
            // The try covers both createQuery and getCount, so the QueryException may come from
            // either call.
            graph.createQuery("count >> 'x", Item.class.getName()).getCount();
            fail("malformed predicate accepted");
        } catch (QueryException expected) {
        }
    }

    @Test
    public void batchQueryFindsVerticesByKey() {
        // Looks up Item vertices by their name field; each added key is one lookup.
        BatchQuery<String, Item> batch = graph.createBatchQuery(Item.class, "name");
        batch.addQuery("gear");
        batch.addQuery("bolt");
        batch.addQuery("washer");
        Map<String, Item> found = batch.execute();
        assertEquals(5, found.get("gear").count);
        assertEquals(10, found.get("bolt").count);
        // A key with no vertex is simply missing from the result map, so get returns null.
        assertNull(found.get("washer"));
        // clear drops the earlier keys, so the next execute returns only nut and the map has size
        // 1.
        batch.clear();
        batch.addQuery("nut");
        found = batch.execute();
        assertEquals(1, found.size());
        assertEquals(20, found.get("nut").count);
    }
}
