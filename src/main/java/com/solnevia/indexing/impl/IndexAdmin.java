/*
 * Looks up persisted index records by running Query objects over the LuceneIndexRecord and
 * GenericIndexRecord classes, returning the first match or every match. Predicates are built by
 * concatenating the given names into quoted equality expressions on indexName, requestedClassName
 * or className. On a miss, the Lucene single-record lookup throws IndexException, the generic one
 * returns null, and the list methods return an empty list.
 */
package com.solnevia.indexing.impl;

import com.solnevia.indexing.IndexException;
import com.objy.db.ObjyRuntimeException;
import com.objy.db.internal.Query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class provides API to fetch persistent objects Lucene and GenericIndexRecord
 */
public class IndexAdmin {

    /**
     * requestedClassName takes precedence and className is used only when it is null; if both are
     * null or nothing matches, IndexException is thrown. When several records match, only the
     * first is returned.
     */
    public static LuceneIndexRecord getLuceneIndexRecordByName(String indexName, String requestedClassName, String className) throws IndexException {
        try {
            if (requestedClassName != null) {
                String query = "indexName==\"" + indexName + "\" && requestedClassName==\"" + requestedClassName+"\"";
                Query q = new Query(LuceneIndexRecord.class.getName(), query);
                java.util.Iterator it = q.execute();
                if (it.hasNext()) {
                    return (LuceneIndexRecord) it.next();
                }
            } else if (className != null) {
                String query = "indexName==\"" + indexName + "\" && className==\"" + className +"\"";
                Query q = new Query(LuceneIndexRecord.class.getName(), query);
                java.util.Iterator it = q.execute();
                if (it.hasNext()) {
                    return (LuceneIndexRecord) it.next();
                }
            }
            throw new IndexException("Could not find LuceneIndex record");
        } catch (ObjyRuntimeException ore) {
            throw new IndexException("Could not find LuceneIndex record. " + ore.getMessage(), ore);
        }
    }

    /**
     * Collects every Lucene record with this index name in query order; the list is empty when
     * none match.
     */
    public static List<LuceneIndexRecord> getAllLuceneIndexRecordForName(String name) throws IndexException {
        List<LuceneIndexRecord> list = new ArrayList<>();
        Query q = new Query(LuceneIndexRecord.class.getName(), "indexName == \"" + name + "\"");
        java.util.Iterator it = q.execute();
        while (it.hasNext()) {
            list.add((LuceneIndexRecord) it.next());
        }
        return list;
    }

    public static List<LuceneIndexRecord> getAllLuceneIndexRecords() {
        List<LuceneIndexRecord> list = new ArrayList<>();
        // A query with no predicate selects every stored LuceneIndexRecord.
        Query q = new Query(LuceneIndexRecord.class.getName());
        java.util.Iterator it = q.execute();
        while (it.hasNext()) {
            list.add((LuceneIndexRecord) it.next());
        }
        return list;
    }

    /**
     * Returns the first record with this name or null when none exists, so callers must check for
     * null.
     */
    public static GenericIndexRecord getGenericIndexRecordByName(String indexName){
        Query q = new Query(GenericIndexRecord.class.getName(), "indexName == \"" + indexName + "\"");
        Iterator it = q.execute();
        if (it.hasNext()) {
            return (GenericIndexRecord) it.next();
        } else {
            return null;
        }
    }

    public static List<GenericIndexRecord> getAllGenericIndexRecords() {
        // A query with no predicate selects every stored GenericIndexRecord.
        Query q = new Query(GenericIndexRecord.class.getName());
        List<GenericIndexRecord> list = new ArrayList<>();
        Iterator it = q.execute();
        while (it.hasNext()) {
            list.add((GenericIndexRecord) it.next());
        }
        return list;
    }

}
