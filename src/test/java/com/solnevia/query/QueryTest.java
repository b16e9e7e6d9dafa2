package com.solnevia.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Date;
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
        public float price;
        public boolean active;
        public Date added;

        public Item() {
        }

        Item(String name, int count, float price, boolean active, long added) {
            this.name = name;
            this.count = count;
            this.price = price;
            this.active = active;
            this.added = new Date(added);
        }
    }

    private GraphDatabase graph;
    private Transaction tx;

    @Before
    public void fill() throws Exception {
        graph = new Graphs("query").create();
        tx = graph.beginTransaction(AccessMode.READ_WRITE);
        graph.addVertex(new Item("bolt", 10, 0.5f, true, 1000));
        graph.addVertex(new Item("nut", 20, 0.25f, true, 2000));
        graph.addVertex(new Item("gear", 5, 12.0f, false, 3000));
        tx.commit();
        tx = graph.beginTransaction(AccessMode.READ);
    }

    @After
    public void close() {
        tx.commit();
        graph.close();
        TestLicence.revoke();
    }

    @Test
    public void predicateQueriesWithVariables() {
        Query<Item> query = graph.createQuery(
                "count >= $c:int && price < $p:float && active == $a:bool && added > $d:date && name =~ $n:string",
                Item.class.getName());
        query.setIntVarValue("c", 10);
        query.setFloatVarValue("p", 1.0f);
        query.setBooleanVarValue("a", true);
        query.setDateVarValue("d", new java.sql.Date(1500));
        query.setStringVarValue("n", "n.*");
        assertEquals(1, query.getCount());
        assertEquals("nut", query.getSingleResult().name);

        query = graph.createQuery("count > 1", Item.class.getName());
        assertEquals(3, query.getCount());
        Iterator<Item> firstTwo = query.execute(2);
        firstTwo.next();
        firstTwo.next();
        assertFalse(firstTwo.hasNext());
        query.close();
    }

    @Test
    public void malformedPredicateIsAQueryError() {
        try {
            graph.createQuery("count >> 'x", Item.class.getName()).getCount();
            fail("malformed predicate accepted");
        } catch (QueryException expected) {
        }
    }

    @Test
    public void batchQueryFindsVerticesByKey() {
        BatchQuery<String, Item> batch = graph.createBatchQuery(Item.class, "name");
        batch.addQuery("gear");
        batch.addQuery("bolt");
        batch.addQuery("washer");
        Map<String, Item> found = batch.execute();
        assertEquals(5, found.get("gear").count);
        assertEquals(10, found.get("bolt").count);
        assertNull(found.get("washer"));
    }
}
